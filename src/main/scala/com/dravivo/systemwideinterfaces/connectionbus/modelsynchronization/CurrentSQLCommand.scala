/*
 * Pairs an integer index with an SQL command string as a serializable value.
 */
package com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization

case class CurrentSQLCommand(val index: Int, val command: String)
  extends Serializable
{}
