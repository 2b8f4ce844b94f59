package com.dravivo.core.action.admin

import java.io.File
import java.lang.reflect.{InvocationHandler, Method, Proxy}
import java.nio.file.Files

import com.dravivo.configuration.ConfigurationRegistry
import com.dravivo.core.event.EventConstants
import com.dravivo.core.impl.{CorePlugin, MxRuntimeImpl}
import com.dravivo.host.{HostEventAdmin, HostLogManager}
import com.dravivo.logging.LogLevel
import com.dravivo.m2ee.api.{AdminAction, AdminException, IAppContainer}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.connectionbus.{ConnectionBus, ConnectionBusStatistics}
import org.json.JSONObject
import org.junit.Assert._

import scala.collection.mutable

object AdminActionFixture {
  // The licence id and key live in the Java user preferences: keep this run's in a directory of its own.
  System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString)

  /** A fresh base path as the launcher lays it out, holding the shipped model. */
  def basePath(): File = {
    val base = Files.createTempDirectory("base").toFile
    for (d <- Seq("model", "web/img", "data/tmp", "data/files", "data/database", "runtime/mxclientsystem")) new File(base, d).mkdirs()
    Files.copy(new File("runtime/model/model.mdp").toPath, new File(base, "model/model.mdp").toPath)
    base
  }

  /**
   * The connection bus the host would inject, with no database behind it: connecting fails, and it
   * has run no statements and no DDL command yet. Everything else is refused.
   */
  def noDatabaseBus(): ConnectionBus =
    Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[ConnectionBus]), new InvocationHandler {
      def invoke(proxy: AnyRef, m: Method, args: Array[AnyRef]): AnyRef = m.getName match {
        case "getStatistics" => new ConnectionBusStatistics {
          def getSelectCount = 0L; def getInsertCount = 0L; def getUpdateCount = 0L; def getDeleteCount = 0L; def getTransactionCount = 0L
        }
        case "getCurrentDDLCommand" | "shutdown" => null
        case "toString" => "no-database connection bus"
        case "hashCode" => Int.box(System.identityHashCode(proxy))
        case "equals" => Boolean.box(proxy eq args(0))
        case name => throw new DravivoRuntimeException("No database: " + name)
      }
    }).asInstanceOf[ConnectionBus]
}

/** The runtime as the host's app container holds it: created, injected, initialized, its actions kept by name. */
class AdminActionFixture {
  val container = new Container
  val eventAdmin = new HostEventAdmin
  val registry = new ConfigurationRegistry
  val runtime = new MxRuntimeImpl
  runtime.setLogManager(new HostLogManager(LogLevel.NONE))
  runtime.setEventAdmin(eventAdmin)
  runtime.setConfigurationRegistry(registry)
  runtime.setConnectionBus(AdminActionFixture.noDatabaseBus())
  runtime.initialize(container)
  // The core plugin, as OSGi activates it, gets the configuration-updated events.
  private val plugin = new CorePlugin
  plugin.setMxRuntime(runtime)
  plugin.initialize()
  eventAdmin.addHandler(plugin, EventConstants.ConfigUpdatedTopic)

  class Container extends IAppContainer {
    val actions = mutable.Map[String, AdminAction]()
    def registerAdminAction(aa: AdminAction): Unit = actions(aa.getName) = aa
    def registerMonitoringAction(aa: AdminAction): Unit = actions(aa.getName) = aa
    def getMimeType(fileName: String): String = null
  }

  def run(name: String, params: String = "{}"): JSONObject = {
    assertTrue(name + " is registered", container.actions.contains(name))
    container.actions(name).execute(new JSONObject(params))
  }

  /** Runs the action and returns the AdminException it must raise. */
  def refused(name: String, params: String = "{}"): AdminException =
    try {
      fail(name + " answered " + run(name, params))
      null
    } catch {
      case e: AdminException => e
    }

  /** Configures the base path (HSQLDB, development) the way the launcher does, through update_configuration. */
  def configure(base: File = AdminActionFixture.basePath()): File = {
    run("update_configuration", new JSONObject()
      .put("BasePath", base.getPath).put("RuntimePath", new File(base, "runtime").getPath)
      .put("DTAPMode", "D").put("DatabaseType", "HSQLDB").put("DatabaseName", "default").toString)
    base
  }

  /**
   * Starts the runtime as far as it goes without a database: the model is read and the components
   * and their core are built, then connecting the database fails.
   */
  def startWithoutDatabase(): Unit = {
    configure()
    runtime.bundleComponentLoaded()
    try {
      runtime.start()
      fail("started without a database")
    } catch {
      case e: AdminException => assertEquals("An error occurred while initializing the Runtime", e.getMessage)
    }
  }

  def shutdown(): Unit = runtime.shutdown()
}
