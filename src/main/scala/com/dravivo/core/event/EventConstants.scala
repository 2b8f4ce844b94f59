/*
 * Holds event topic strings, each grouped with the property key names declared beside it.
 * Publishers and subscribers must use these exact strings, because topics are matched as plain
 * text.
 */
package com.dravivo.core.event

object EventConstants {
  val RefreshObjectTopic = "com/dravivo/events/refresh/object"
  val RefreshClassTopic = "com/dravivo/events/refresh/class"
  val EntityName = "entityName"
  val Context = "context"
  val Guid = "guid"

  val ModelLoadedTopic = "com/dravivo/events/model/loaded"
  val ModelReloadedTopic = "com/dravivo/events/model/reloaded"
  val ModelStore = "modelStore"

  val ConnectionBusCreatedTopic = "com/dravivo/events/connectionbus/created"
  val ConnectionBus = "connectionBus"

  /**
   * Only a topic is declared here, with no property key beside it.
   */
  val RuntimeBeforeRunningTopic = "com/dravivo/events/runtime/beforeRunning"

  val MicroflowCreatedTopic = "com/dravivo/events/microflow/created"
  val Microflow = "microflow"
  val Session = "session"

  val ConfigUpdatedTopic = "com/dravivo/events/configuration/updated"
  val Config = "config"
  val ConfigurationRegistry = "configRegistry"
}
