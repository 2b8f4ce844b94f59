package com.dravivo.configuration

import java.util.concurrent.ConcurrentHashMap

/**
 * Knows the names of all configuration settings that some part of the runtime understands. Each
 * part registers its setting names when it comes online; a setting whose name nobody registered is
 * unknown (a misconfiguration, or the part responsible for it did not come online).
 */
class ConfigurationRegistry {

  private val params = ConcurrentHashMap.newKeySet[String]()

  def registerConfigurationParams(params: Set[String]): Unit = params.foreach(this.params.add)

  def containsConfigurationParam(param: String): Boolean = params.contains(param)
}
