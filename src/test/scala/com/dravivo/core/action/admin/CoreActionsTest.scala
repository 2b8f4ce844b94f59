/*
 * Runs the admin and debugger actions on a runtime whose start got as far as connecting the
 * database, where the fixture's connection bus refuses. Before each test, startWithoutDatabase
 * configures the base path, loads the bundle and checks that start fails with the initialization
 * error; after each test the runtime is shut down. Actions that need a running runtime are checked
 * for result code 2. Status, statistics and debugger actions answer with values read from the
 * built model and from the empty connection bus.
 */
package com.dravivo.core.action.admin

import com.dravivo.core.action.admin.monitoring.CheckHealthAction
import com.dravivo.m2ee.api.IMxRuntime.RuntimeState
import org.json.JSONException
import org.junit.Assert._
import org.junit.{After, Before, Test}

import scala.collection.JavaConverters._

/**
 * The actions 002 MxRuntimeImpl registers once the model is read and the components are built
 * (initializeCore), and the debugger actions, run by name on a runtime whose start stopped at the
 * database.
 */
class CoreActionsTest {
  private val f = new AdminActionFixture

  @Before def start(): Unit = f.startWithoutDatabase()

  @After def shutdown(): Unit = f.shutdown()

  @Test def startStopsAtTheConnectionBus(): Unit = {
    // Start stopped in its connection-bus step, and runtime_status reports that state by name.
    assertEquals(RuntimeState.STARTING_INITIALIZING_CONNECTIONBUS.toString, f.run("runtime_status").getString("status"))
    // The built-in database is named, not hosted.
    assertNull(f.runtime.getConfiguration.getDataStoreConfiguration.getHostName)
  }

  @Test def getCurrentRuntimeRequestsIsRefusedWithCode2(): Unit = {
    val e = f.refused("get_current_runtime_requests")
    assertEquals(2, e.getResultCode)
    // The refusal message quotes the name of the current state.
    assertEquals("Invalid runtime state 'STARTING_INITIALIZING_CONNECTIONBUS', try starting first.", e.getMessage)
  }

  @Test def getLoggedInUserNamesReportsNoneBeforeRunning(): Unit = {
    // No sessions exist yet, so count and users are both empty whatever the limit.
    val names = f.run("get_logged_in_user_names", """{"limit":10}""")
    assertEquals(0, names.getInt("count"))
    assertEquals(0, names.getJSONArray("users").length)
  }

  @Test def cacheStatisticsIsEmpty(): Unit = {
    val stats = f.run("cache_statistics")
    assertEquals(0, stats.getJSONObject("totals").length)
    assertEquals(0, stats.getJSONArray("user_totals").length)
  }

  @Test def runtimeStatisticsCountsTheModel(): Unit = {
    val stats = f.run("runtime_statistics")
    // The main component's store is the source the entity count is checked against.
    val store = f.runtime.getMainComponent.store
    assertEquals(store.getModelEntities.size, stats.getInt("entities"))
    // The languages come as a JSON array; each element is read by index into a set and compared
    // with the model's language keys.
    assertEquals(f.runtime.getModelProjectStore.getLanguages.keySet.asScala,
      (0 until stats.getJSONArray("languages").length).map(stats.getJSONArray("languages").getString).toSet)
    val sessions = stats.getJSONObject("sessions")
    assertEquals(0, sessions.getInt("named_user_sessions"))
    assertEquals(0, sessions.getInt("anonymous_sessions"))
    assertEquals(0, sessions.getJSONObject("user_sessions").length)
    assertEquals(0, stats.getJSONArray("requests").length)
    // Every counter comes from the fixture bus's statistics, all of which are zero.
    for (k <- Seq("select", "insert", "update", "delete", "transaction")) assertEquals(k, 0L, stats.getJSONObject("connectionbus").getLong(k))
    // Heap use is a live value, so only a positive number is checked.
    assertTrue(stats.getJSONObject("memory").getLong("used_heap") > 0)
    assertEquals(0, stats.getJSONObject("cache").getInt("total_count"))
  }

  @Test def getCurrentDdlCommandIsEmptyWhenNoneRuns(): Unit =
    // The fixture bus answers null to getCurrentDDLCommand, and the action turns that into an
    // empty object.
    assertEquals("{}", f.run("get_current_ddl_command").toString)

  @Test def adminUserActionsAreRefusedWithCode2(): Unit =
    for (name <- Seq("create_admin_user", "update_admin_user")) {
      // Both actions are refused with code 2 in this state, whatever the credentials; the action
      // name labels each assertion.
      val e = f.refused(name, """{"username":"admin","password":"Adm1n-Pa55word!"}""")
      assertEquals(name, 2, e.getResultCode)
    }

  @Test def checkHealthIsRefusedWithCode2BeforeRunning(): Unit = {
    // Registered by initializeModules, after the database, with these arguments.
    f.container.registerMonitoringAction(new CheckHealthAction(f.runtime.getMainComponent, f.runtime))
    // check_health requires the running state, which this runtime never reaches.
    val e = f.refused("check_health")
    assertEquals(2, e.getResultCode)
    assertEquals("Runtime should have state running, before health check can be executed.", e.getMessage)
  }

  @Test def debuggerIsOffAtFirst(): Unit = {
    val status = f.run("get_debugger_status")
    assertFalse(status.getBoolean("enabled"))
    assertFalse(status.getBoolean("client_connected"))
    assertEquals(0, status.getInt("number_of_paused_microflows"))
  }

  @Test def enableDebuggerWithPasswordThenDisable(): Unit = {
    // A non-empty password turns the debugger on, and both actions answer with an empty object.
    assertEquals("{}", f.run("enable_debugger", """{"password":"s3cret"}""").toString)
    assertTrue(f.run("get_debugger_status").getBoolean("enabled"))
    assertEquals("{}", f.run("disable_debugger").toString)
    assertFalse(f.run("get_debugger_status").getBoolean("enabled"))
  }

  @Test def enableDebuggerWithoutPasswordIsRefused(): Unit = {
    // Without a password the JSON lookup fails, and the action keeps that JSONException as the
    // cause of its AdminException.
    val e = f.refused("enable_debugger")
    assertEquals("Error while enabling debugger.", e.getMessage)
    assertTrue(e.getCause.isInstanceOf[JSONException])
    assertFalse(f.run("get_debugger_status").getBoolean("enabled"))
  }

  @Test def enableDebuggerWithEmptyPasswordIsRefused(): Unit = {
    // An empty password is refused with a cause message of its own, and the debugger stays off.
    val e = f.refused("enable_debugger", """{"password":""}""")
    assertEquals("Error while enabling debugger.", e.getMessage)
    assertEquals("Password should not be empty.", e.getCause.getMessage)
    assertFalse(f.run("get_debugger_status").getBoolean("enabled"))
  }
}
