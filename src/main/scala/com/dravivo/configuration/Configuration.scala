package com.dravivo.configuration

import com.dravivo.logging.ILogNode

import scala.collection.mutable

/**
 * The configuration settings of one part of the runtime: each setting with its type and value.
 * The values change when an update of the configuration gives a value for the setting.
 */
trait Configuration {

  val logger: ILogNode

  val config: mutable.Map[ConfigParam, ConfigValue]

  /**
   * The keys of the settings, to register with the ConfigurationRegistry.
   */
  def keys(): Set[String] = config.keys.map(_.key).toSet

  /**
   * Takes the values the given settings hold for the keys of this configuration; the other
   * settings are left to the parts they belong to. A value its setting's type can't read is
   * logged and the setting keeps its value.
   */
  def update(settings: java.util.Map[String, AnyRef]): Unit = config.synchronized {
    for ((param, current) <- config.toList if settings.containsKey(param.key)) {
      val given = settings.get(param.key)
      try {
        config(param) = current.copy(left = None, right = current.configType.parse(given))
        logger.debug("Configuration setting '" + param.key + "' set to '" + given + "'")
      }
      catch {
        case e: IllegalArgumentException =>
          logger.warn("Configuration setting '" + param.key + "' keeps its value: " + e.getMessage)
          config(param) = current.copy(left = Some(e.getMessage))
      }
    }
  }
}
