/*
 * Subscribes, as an immediately started component, to the low-on-resources topic and passes every
 * event to the runtime's notifyLowOnResources.
 */
package com.dravivo.core.event

import aQute.bnd.annotation.component.{Component, Reference}
import com.dravivo.core.component.MxRuntime
import com.dravivo.m2ee.api.IMxRuntime
import org.osgi.service.event.{Event, EventHandler}

// Forwards "LowOnResources" events to the runtime.
@Component(
  immediate = true,
  properties = Array[String]("event.topics:String=com/dravivo/events/runtime/lowonresources")
)
class LowOnResourceHandler extends EventHandler {
  var runtime: MxRuntime = null

  @Reference
  def setMxRuntime(runtime: IMxRuntime) {
    // The cast needs the concrete MxRuntime, so any other IMxRuntime implementation throws
    // ClassCastException here.
    this.runtime = runtime.asInstanceOf[MxRuntime]
  }

  override def handleEvent(event: Event): Unit = {
    // The event's properties are ignored.
    runtime.notifyLowOnResources()
  }
}
