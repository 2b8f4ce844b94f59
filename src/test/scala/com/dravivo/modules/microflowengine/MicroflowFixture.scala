package com.dravivo.modules.microflowengine

import com.dravivo.core.action.admin.AdminActionFixture
import com.dravivo.logging.{LogLevel, LogMessage, LogSubscriber}
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBus
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.testing.Stub

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * The runtime started as far as it goes without a database, then given what the database would
 * give the rest of the start: an id per entity (LocalComponentImpl.initialize), and the microflow
 * engine built (initializeModules). The bus behind it keeps transactions and hands out object ids
 * in memory, and records the transaction calls; anything else that needs the database fails.
 */
class MicroflowFixture {
  val f = new AdminActionFixture
  val transactions = mutable.Buffer[String]()
  private var lastId = 0L
  f.runtime.setConnectionBus(Stub[ConnectionBus] {
    case (call @ ("commitTransaction" | "rollbackTransaction" | "addSavepoint" | "removeSavepoint" | "rollbackSavepoint"), _) =>
      transactions.synchronized(transactions += call); ()
    case ("newIdentifier", Seq(entityId: java.lang.Short)) => synchronized { lastId += 1; Long.box((entityId.longValue << 48) | lastId) }
    case ("getEntityIdsByUUID", _) =>
      component.store.getModelEntities.values.asScala.toSeq.zipWithIndex
        .map { case (entity, i) => entity.getGUID -> Short.box((i + 1).toShort) }.toMap.asJava
    case ("shutdown", _) => ()
  })
  f.startWithoutDatabase()
  def component = f.runtime.getMainComponent
  component.schemeManager.registerEntityIdentifiers(component.connectionBus.getEntityIdsByUUID)
  component.microflowEngine.initialize()

  val logged = mutable.Buffer[String]()
  f.runtime.registerLogSubscriber(new LogSubscriber("engine-test", LogLevel.INFO) {
    def processMessage(m: LogMessage): Unit = logged.synchronized(logged += m.node.name + ": " + m.message)
  })

  val context = component.createSystemContext

  /** Runs a microflow of MyFirstModule by name, as ICore.execute does for callers. */
  def run(name: String, params: (String, Any)*): AnyRef = {
    transactions.clear()
    component.core.execute[AnyRef](context, "MyFirstModule." + name,
      new java.util.HashMap[String, AnyRef](params.toMap.mapValues(_.asInstanceOf[AnyRef]).asJava))
  }

  /** A new object, set as given and never committed. */
  def instantiate(entity: String, values: (String, Any)*): IDravivoObject = {
    val o = component.core.instantiate(context, entity)
    for ((k, v) <- values) o.setValue(context, k, v)
    o
  }

  def zone(code: String, offset: Int): IDravivoObject =
    instantiate("System.TimeZone", "Code" -> code, "Description" -> ("Zone " + code), "RawOffset" -> Int.box(offset))

  def shutdown(): Unit = f.shutdown()
}
