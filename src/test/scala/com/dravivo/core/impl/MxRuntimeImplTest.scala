/*
 * Builds an MxRuntimeImpl by hand, giving it a log manager at level NONE, a host event admin and
 * an empty configuration registry, then initializes it against an in-memory container. The test
 * checks that the runtime stays CREATED, that eleven admin actions were registered by name, and
 * that the about action answers with a name.
 */
package com.dravivo.core.impl

import com.dravivo.configuration.ConfigurationRegistry
import com.dravivo.host.{HostEventAdmin, HostLogManager}
import com.dravivo.logging.LogLevel
import com.dravivo.m2ee.api.{AdminAction, IAppContainer, IMxRuntime}
import org.json.JSONObject
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable

class MxRuntimeImplTest {
  /** Keeps the registered actions by name, as the host's app container does. */
  private class Container extends IAppContainer {
    val actions = mutable.Map[String, AdminAction]()
    /**
     * Admin and monitoring actions share one map keyed by name, so a later registration under the
     * same name replaces the earlier one.
     */
    def registerAdminAction(aa: AdminAction): Unit = actions(aa.getName) = aa
    def registerMonitoringAction(aa: AdminAction): Unit = actions(aa.getName) = aa
    def getMimeType(fileName: String): String = null
  }

  @Test def initializeRegistersTheAdminActionsAndAnswersAbout(): Unit = {
    val runtime = new MxRuntimeImpl
    runtime.setLogManager(new HostLogManager(LogLevel.NONE))
    runtime.setEventAdmin(new HostEventAdmin)
    runtime.setConfigurationRegistry(new ConfigurationRegistry)
    val container = new Container
    runtime.initialize(container)

    assertEquals(IMxRuntime.RuntimeState.CREATED, runtime.getStatus)
    for (name <- Seq("update_configuration", "get_ddl_commands", "execute_ddl_commands", "about", "runtime_status", "reload_model",
                     "enable_debugger", "disable_debugger", "get_debugger_status", "set_license", "get_license_information"))
      assertTrue(name, container.actions.contains(name))
    // The action gets an empty JSON request; only the presence of a name key in its answer is
    // checked.
    val about = container.actions("about").execute(new JSONObject)
    assertTrue(about.toString, about.has("name"))
  }
}
