/*
 * Reads a setting's value, whether already typed or given as text, into a Boolean, Int or String,
 * and throws IllegalArgumentException for anything else. Null passes through as null. ConfigTypes
 * gives the three types short names and wraps a key into a ConfigParam.
 */
package com.dravivo.configuration

/**
 * The type of a configuration setting: reads a value given for the setting (a value of the type
 * itself, or its text) into the value the setting holds.
 */
sealed abstract class ConfigType(val name: String) {
  @throws[IllegalArgumentException]
  def parse(value: AnyRef): Any

  protected def invalid(value: AnyRef) =
    new IllegalArgumentException("'" + value + "' is not a valid " + name + " value")

  override def toString: String = name
}

case object BooleanConfigType extends ConfigType("Boolean") {
  override def parse(value: AnyRef): Any = value match {
    case null => null
    case b: java.lang.Boolean => b.booleanValue
    // Text is trimmed and compared ignoring case, so " TRUE " reads as true, while "yes" is
    // refused.
    case s: String if s.trim.equalsIgnoreCase("true") => true
    case s: String if s.trim.equalsIgnoreCase("false") => false
    case _ => throw invalid(value)
  }
}

case object IntConfigType extends ConfigType("Int") {
  override def parse(value: AnyRef): Any = value match {
    case null => null
    case i: java.lang.Integer => i.intValue
    // Another number is accepted only if it is whole and fits an Int. So 3.0 becomes 3, but 3.5
    // and 5000000000L are refused because intValue changes them.
    case n: java.lang.Number if n.doubleValue == n.intValue => n.intValue
    case s: String =>
      try s.trim.toInt
      catch { case _: NumberFormatException => throw invalid(value) }
    case _ => throw invalid(value)
  }
}

case object StringConfigType extends ConfigType("String") {
  override def parse(value: AnyRef): Any = if (value == null) null else value.toString
}

object ConfigTypes {
  val Boolean: ConfigType = BooleanConfigType
  val Int: ConfigType = IntConfigType
  val String: ConfigType = StringConfigType

  def asParam(key: java.lang.String): ConfigParam = ConfigParam(key)
}
