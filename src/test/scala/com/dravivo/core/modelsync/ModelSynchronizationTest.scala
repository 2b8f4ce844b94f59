package com.dravivo.core.modelsync

import java.util.TimeZone

import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}
import com.dravivo.testing.StartedRuntime
import org.json.JSONObject
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * What the start writes into the database by the model synchronisation (Synchronization
 * .synchronizeObjectInstances, with TimeZoneSynchronization) and by the cluster manager action it
 * schedules, read back through the program's XPath retrieval of the started runtime; and the
 * reload of the model. A second synchronisation (a restart) is in RestartSynchronizationTest.
 */
class ModelSynchronizationTest {
  private def core = StartedRuntime.core
  private def component = StartedRuntime.launcher.getRuntime.getMainComponent
  private lazy val context = component.createSystemContext

  private def all(xpath: String): Seq[IDravivoObject] =
    core.retrieveXPathQuery(context, xpath).asScala.toSeq
  private def value(o: IDravivoObject, member: String): AnyRef = o.getValue(context, member)
  private def byCode(entity: String, key: String): Map[String, IDravivoObject] =
    all("//" + entity).map(o => value(o, key).asInstanceOf[String] -> o).toMap

  @Test def startWritesTheModelsLanguagesRolesAndTimeZones(): Unit = {
    val languages = byCode("System.Language", "Code")
    assertEquals(Set("en_US", "nl_NL"), languages.keySet)
    assertEquals("Nederlands", value(languages("nl_NL"), "Description"))

    val roles = byCode("System.UserRole", "Name")
    val modelRoles = StartedRuntime.launcher.getRuntime.getModelProjectStore.getUserRoles.asScala
    assertEquals(modelRoles.keySet, roles.keySet)
    assertTrue(roles.keySet.contains("Administrator"))
    for ((name, role) <- roles) {
      assertEquals(modelRoles(name).getGUID.toString, value(role, "ModelGUID"))
      assertEquals(modelRoles(name).getDescription, value(role, "Description"))
      // The roles a role may grant are the model's manageable roles of it (Administrator: itself and User).
      assertEquals(name, modelRoles(name).getManageableRoles.asScala.map(roles(_).getId).toSet,
        Option(value(role, "System.grantableRoles").asInstanceOf[java.util.List[IDravivoIdentifier]]).map(_.asScala.toSet).getOrElse(Set.empty))
    }
    assertEquals(Set(roles("Administrator").getId, roles("User").getId),
      value(roles("Administrator"), "System.grantableRoles").asInstanceOf[java.util.List[IDravivoIdentifier]].asScala.toSet)

    // Region ids only; of Etc and SystemV only UTC; described by their raw offset and location.
    val zones = byCode("System.TimeZone", "Code")
    val expected = TimeZone.getAvailableIDs.filter(id => id.contains("/") &&
      (!(id.startsWith("Etc/") || id.startsWith("SystemV/")) || id.endsWith("/UTC"))).toSet
    assertEquals(expected, zones.keySet)
    assertEquals("(GMT+01:00) Amsterdam", value(zones("Europe/Amsterdam"), "Description"))
    assertEquals(3600000, value(zones("Europe/Amsterdam"), "RawOffset"))
    assertEquals("(GMT-03:30) St Johns", value(zones("America/St_Johns"), "Description"))
    assertEquals("(GMT+00:00) UTC", value(zones("Etc/UTC"), "Description"))
  }

  @Test def theClusterManagerRecordsThisInstance(): Unit = {
    val deadline = System.currentTimeMillis + 10000
    var instances = all("//System.XASInstance")
    while (instances.isEmpty && System.currentTimeMillis < deadline) { Thread.sleep(100); instances = all("//System.XASInstance") }
    assertEquals(Seq(core.getXASId), instances.map(value(_, "XASId")))
  }

  @Test def reloadModelReadsTheModelAgainAndTheRuntimeKeepsAnswering(): Unit = {
    val runtime = StartedRuntime.launcher.getRuntime
    val old = runtime.getModelProjectStore
    val answer = StartedRuntime.admin("reload_model")
    assertEquals(answer.toString, 0, answer.getInt("result"))
    assertNotSame(old, runtime.getModelProjectStore)
    assertEquals(old.getLanguages.keySet, runtime.getModelProjectStore.getLanguages.keySet)
    assertEquals("RUNNING", StartedRuntime.admin("runtime_status").getJSONObject("feedback").getString("status"))
    assertEquals(Set("en_US", "nl_NL"), byCode("System.Language", "Code").keySet)
    assertEquals(0, StartedRuntime.admin("runtime_statistics", new JSONObject).getInt("result"))
  }
}
