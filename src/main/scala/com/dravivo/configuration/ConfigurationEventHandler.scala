package com.dravivo.configuration

import com.dravivo.core.event.EventConstants
import org.osgi.service.event.{Event, EventHandler}

/**
 * Handles the configuration-updated events for one part of the runtime: each update gives its
 * configuration the new values of its settings.
 */
trait ConfigurationEventHandler extends EventHandler {

  /**
   * The configuration whose settings this handler updates; updates are skipped while it is null.
   */
  def getConfiguration: Configuration

  override def handleEvent(event: Event): Unit = {
    if (event.getTopic == ConfigurationEventHandler.UpdateConfigTopic) {
      val configuration = getConfiguration
      event.getProperty(ConfigurationEventHandler.ConfigProperty) match {
        case settings: java.util.Map[_, _] if configuration != null =>
          configuration.update(settings.asInstanceOf[java.util.Map[String, AnyRef]])
        case _ =>
      }
    }
  }
}

object ConfigurationEventHandler {
  /** The topic of the events that carry an update of the configuration. */
  val UpdateConfigTopic: String = EventConstants.ConfigUpdatedTopic
  /** The event property holding the settings, a java.util.Map from key to value. */
  val ConfigProperty: String = EventConstants.Config
}
