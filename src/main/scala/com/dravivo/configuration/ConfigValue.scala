package com.dravivo.configuration

/**
 * The state of a configuration setting of the given type. Like an Either: right holds the value of
 * the setting (at first its default); left holds why the last value given for it was refused, in
 * which case right keeps the value it had.
 */
case class ConfigValue(configType: ConfigType, left: Option[String] = None, right: Any = null) {
  def value: Any = right
}
