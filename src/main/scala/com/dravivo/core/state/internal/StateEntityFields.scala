/*
 * Field name strings for stored session state entities, kept in one place.
 */
package com.dravivo.core.state.internal

object StateEntityFields {
  val Id = "Id"
  val ServerId = "ServerId"
  val SessionId = "SessionId"
  val ObjectId = "ObjectId"
  val Content = "Content"
  val Removed = "Removed"
}
