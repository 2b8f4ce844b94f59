/*
 * OSGi event handler that, when the connection bus is announced, takes the ConnectionBusRegistry
 * out of the event and registers itself with it. Its QueryParser is injected through the
 * @Reference setter and exposed by getQueryParser.
 */
package com.dravivo.connectionbus

import org.osgi.service.event.Event
import org.osgi.service.event.EventHandler
import aQute.bnd.annotation.component.{Component, Reference}
import com.dravivo.ConnectionBusRegistry
import com.dravivo.core.event.EventConstants
import com.dravivo.systemwideinterfaces.connectionbus.QueryParser

/**
 * immediate = true makes OSGi activate the component eagerly, and event.topics limits the events
 * it receives to the bus-created topic.
 */
@Component(immediate = true, properties = Array("event.topics:String="+EventConstants.ConnectionBusCreatedTopic))
class DatabaseComponent extends EventHandler {

  private var queryParser:QueryParser = _
  @Reference
  def setQueryParser(queryParser: QueryParser) {
    this.queryParser = queryParser
  }
  def getQueryParser = queryParser

  // Registers this component with the connection bus once it has been created
  override def handleEvent(event: Event) {
    event.getTopic() match {
      case EventConstants.ConnectionBusCreatedTopic => 
        val connectionBus = event.getProperty(EventConstants.ConnectionBus).asInstanceOf[ConnectionBusRegistry]
        connectionBus.register(this)
    }
  }
}
