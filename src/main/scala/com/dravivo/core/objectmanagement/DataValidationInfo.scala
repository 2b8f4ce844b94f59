package com.dravivo.core.objectmanagement

import scala.collection.JavaConversions._

/**
 * The type Data validation info.
 *
 * @param guid the guid
 */
class DataValidationInfo(val guid: Long) {

  /**
   * The Error fields.
   */
  val errorFields = com.google.common.collect.Maps.newHashMap[String, String]()

  /**
   * Add error field.
   *
   * @param memberName the member name
   * @param message    the message
   */
  def addErrorField (memberName: String, message: String){
    // JavaConversions wraps the Java map, so a repeated member name overwrites its earlier
    // message.
    errorFields += (memberName -> message)
  }

  /**
   * Errors appear in HashMap iteration order, not the order they were added.
   */
  override def toString : String = {
    "Object id: " + guid + ", " + "validation errors: " + (for ((memberName, errorMessage) <- errorFields) yield "(member: " + memberName + ", message: " + errorMessage + ")" + " ").mkString
  }

  override def equals(other: Any): Boolean = other match {
    case that: DataValidationInfo =>
      that.guid == guid &&
        that.errorFields == errorFields
    case _ => false
  }
}
