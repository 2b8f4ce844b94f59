/*
 * Builds a real ConfigurationImpl with logging off and a new registry, then loads the given
 * name-value pairs through updateConfiguration, so tests read settings the way the runtime would.
 */
package com.dravivo.testing

import com.dravivo.configuration.ConfigurationRegistry
import com.dravivo.core.conf.ConfigurationImpl
import com.dravivo.host.HostLogManager
import com.dravivo.logging.LogLevel

import scala.collection.JavaConverters._

/** The runtime's own configuration, filled the way update_configuration fills it. */
object TestConfiguration {
  def apply(settings: (String, AnyRef)*): ConfigurationImpl = {
    val configuration = new ConfigurationImpl(new HostLogManager(LogLevel.NONE), new ConfigurationRegistry)
    configuration.updateConfiguration(new java.util.HashMap[String, AnyRef](Map(settings: _*).asJava), false)
    configuration
  }
}
