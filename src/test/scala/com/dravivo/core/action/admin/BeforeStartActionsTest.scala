/*
 * Runs the admin actions that runtime initialization registers, before start is ever called, each
 * through a fresh AdminActionFixture. JUnit builds a new test instance for every test method, so
 * settings made by configure or update_configuration never carry over between tests, and the
 * @After hook shuts each runtime down. Accepted actions are checked by their JSON answer. Refused
 * ones are checked through refused, which hands back the AdminException, or through a try block
 * where the action throws DravivoRuntimeException or JSONException instead.
 */
package com.dravivo.core.action.admin

import java.io.File

import com.dravivo.m2ee.api.IMxRuntime.RuntimeState
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.json.{JSONException, JSONObject}
import org.junit.Assert._
import org.junit.{After, Test}

/** The actions 002 MxRuntimeImpl registers in initialize, run by name before the runtime is started. */
class BeforeStartActionsTest {
  private val f = new AdminActionFixture

  @After def shutdown(): Unit = f.shutdown()

  @Test def aboutNamesTheRuntime(): Unit = {
    val about = f.run("about")
    assertEquals("Dravivo Runtime", about.getString("name"))
    assertEquals("Dravivo", about.getString("vendor"))
    // The xasid answer is the runtime's own XAS id as text, so it is compared with getXASId and
    // not with a fixed value.
    assertEquals(f.runtime.getXASId.toString, about.getString("xasid"))
    assertTrue(about.getString("copyright"), about.getString("copyright").startsWith("Copyright"))
  }

  @Test def runtimeStatusIsCreated(): Unit =
    // Nothing has called start, so the state is still CREATED.
    assertEquals(RuntimeState.CREATED.toString, f.run("runtime_status").getString("status"))

  @Test def interruptRequestOfAnUnknownIdAnswersFalse(): Unit =
    // An id that matches no running request is answered with result false, not refused.
    assertFalse(f.run("interrupt_request", """{"request_id":"no-such-request"}""").getBoolean("result"))

  /**
   * Without request_id the JSONObject lookup throws JSONException, which comes out of run
   * unwrapped.
   */
  @Test(expected = classOf[JSONException]) def interruptRequestNeedsARequestId(): Unit =
    f.run("interrupt_request")

  @Test def startHsqldbGuiWantsTheConnectionBus(): Unit =
    assertEquals("The ConnectionBus is not fully initialized yet.", f.refused("start_hsqldb_gui").getMessage)

  @Test def reloadModelWithoutBasePathIsRefusedWithCode8(): Unit = {
    // No configure call is made here, so BasePath is still unset.
    val e = f.refused("reload_model")
    assertEquals(8, e.getResultCode)
    assertEquals("Cannot initialize, BasePath (project directory) has no value yet", e.getMessage)
  }

  @Test def reloadModelReadsTheConfiguredModel(): Unit = {
    f.configure()
    assertEquals("{}", f.run("reload_model").toString)
    // The first component store holds System.User, which shows that the model.mdp copied in by
    // basePath was read.
    assertTrue(f.runtime.getModelProjectStore.getComponentStores.get(0).getModelEntities.containsKey("System.User"))
  }

  @Test def updateConfigurationSetsTheSettings(): Unit = {
    val base = f.configure()
    // getBasePath holds the absolute form of the path that was passed in, and DTAPMode D switches
    // on development mode.
    assertEquals(base.getAbsoluteFile, f.runtime.getConfiguration.getBasePath)
    assertTrue(f.runtime.getConfiguration.isInDevelopment)
  }

  @Test def updateConfigurationRefusesABasePathThatIsNoDirectory(): Unit = {
    // The parent is a real fresh base directory, but the child under it is never created.
    val missing = new File(AdminActionFixture.basePath(), "missing")
    try {
      f.run("update_configuration", new JSONObject().put("BasePath", missing.getPath).toString)
      fail("accepted a missing directory")
    } catch {
      case e: DravivoRuntimeException => assertEquals("BasePath " + missing + " is not a directory", e.getMessage)
    }
    // The refused update leaves BasePath unset, so none of the refused settings are applied.
    assertNull(f.runtime.getConfiguration.getBasePath)
  }

  @Test def updateConfigurationRefusesABlankDTAPMode(): Unit = {
    try {
      f.run("update_configuration", """{"DTAPMode":" "}""")
      fail("a blank DTAPMode was taken")
    } catch {
      // The message puts the value in as given, which is why two spaces appear before "is".
      case e: DravivoRuntimeException => assertEquals("DTAPMode  is not a valid DTAP Mode", e.getMessage)
    }
    assertFalse(f.runtime.getConfiguration.isInDevelopment)
  }

  @Test def updateConfigurationWaitsForASettingRegisteredLate(): Unit = {
    // The setting becomes known half a second after update_configuration starts waiting for it.
    val late = new Thread(new Runnable {
      def run(): Unit = { Thread.sleep(500); f.registry.registerConfigurationParams(Set("LateModuleSetting")) }
    })
    late.start()
    val started = System.currentTimeMillis
    assertEquals("{}", f.run("update_configuration", """{"LateModuleSetting":"on"}""").toString)
    // It polls every 300 ms, so it answers soon after the setting is known, not after the 30 s limit.
    assertTrue(System.currentTimeMillis - started < 5000)
    assertTrue(f.registry.containsConfigurationParam("LateModuleSetting"))
  }

  @Test def updateConfigurationInterruptedWhileWaitingSendsNothing(): Unit = {
    val base = AdminActionFixture.basePath()
    // The interrupt flag is set before the call, so the wait for the unknown NoModuleKnowsThis
    // setting fails at once.
    Thread.currentThread.interrupt()
    try {
      f.run("update_configuration", new JSONObject().put("BasePath", base.getPath).put("NoModuleKnowsThis", 1).toString)
      fail("an interrupted wait went on")
    } catch {
      case e: RuntimeException => assertEquals("Failure while waiting for Configuration to be loaded", e.getMessage)
    } finally Thread.interrupted()
    // The wait failed before anything was applied, so the BasePath sent in the same request was
    // not set either.
    assertNull(f.runtime.getConfiguration.getBasePath)
  }
}
