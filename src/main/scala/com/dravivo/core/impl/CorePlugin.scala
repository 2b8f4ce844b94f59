/*
 * Starts the core module inside an OSGi container. Once the runtime reference is injected,
 * activation builds the core Configuration, registers its keys, installs it on the runtime, and
 * registers the model classes and microflow actions. Afterwards the class listens for
 * configuration-updated events and pushes each event's settings into the runtime's configuration.
 */
package com.dravivo.core.impl

import aQute.bnd.annotation.component.{Activate, Component, Reference}
import com.dravivo.configuration.ConfigurationEventHandler
import com.dravivo.core.log.LogManagerConstants
import com.dravivo.m2ee.api.IMxRuntime
import com.dravivo.model.ModelClassMap
import com.dravivo.modules.microflowengine.actions.impl.CoreMicroflowActionFactory
import org.osgi.service.event.{Event, EventHandler}

/**
 * Immediate activation and the event.topics property subscribe this handler to configuration
 * update events as soon as its reference is satisfied.
 */
@Component(immediate = true, provide = Array(classOf[EventHandler]), properties=Array("event.topics:String=com/dravivo/events/configuration/updated"))
class CorePlugin extends ConfigurationEventHandler {

  private var mxRuntime: MxRuntimeImpl = _
  
  @Reference
  def setMxRuntime(mxRuntime: IMxRuntime) {
    // Casts to the concrete implementation, so any other IMxRuntime makes binding fail with
    // ClassCastException.
    this.mxRuntime = mxRuntime.asInstanceOf[MxRuntimeImpl]
  }

  @Activate
  def initialize() {
    // Runs after setMxRuntime because Declarative Services binds references before activation. The
    // config must exist before its keys can be registered.
    config = new Configuration(mxRuntime.getLogger(LogManagerConstants.CORE))
    mxRuntime.getConfigurationRegistry.registerConfigurationParams(config.keys())
    mxRuntime.setConfig(config)
    mxRuntime.registerModelClasses(ModelClassMap.classes())
    mxRuntime.registerMicroflowActionFactory(new CoreMicroflowActionFactory(), CoreMicroflowActionFactory.getClasses)
  }

  /**
   * Stays null until initialize runs, so getConfiguration returns null before activation.
   */
  private var config: Configuration = _
  override def getConfiguration = config

  override def handleEvent(event: Event) {
    def handleUpdateConfig() {
      val settings = event.getProperty(ConfigurationEventHandler.ConfigProperty).asInstanceOf[java.util.Map[String, AnyRef]]
      // Copies the event's map into a fresh HashMap before passing it on with the flag set to
      // true.
      mxRuntime.getConfiguration.updateConfiguration(new java.util.HashMap[String, AnyRef](settings), true)
    }

    // The parent handler sees every event first. Only the update topic triggers the extra push,
    // and other topics are ignored.
    super.handleEvent(event)
    event.getTopic match {
      case ConfigurationEventHandler.UpdateConfigTopic => handleUpdateConfig()
      case _ => ;
    }
  }
}
