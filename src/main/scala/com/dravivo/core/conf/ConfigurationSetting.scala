/*
 * Pairs a fixed setting name with a mutable string value, which checkValue replaces with whatever
 * the given checker returns.
 */
package com.dravivo.core.conf

import scala.beans.BeanProperty

class ConfigurationSetting(val name: String,
                           @BeanProperty var value: String) {
  def checkValue(config: java.util.Map[String, AnyRef], cc: ConfigValueChecker, overwrite: java.lang.Boolean): Unit = {
    value = cc.checkString(config, name, value, overwrite)
  }
}
