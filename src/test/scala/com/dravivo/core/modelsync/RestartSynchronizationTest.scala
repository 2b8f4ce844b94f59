package com.dravivo.core.modelsync

import java.io.File
import java.util.UUID

import com.dravivo.core.action.admin.AdminActionFixture
import com.dravivo.host.Launcher
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.testing.OwnRuntime
import org.json.JSONObject
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * A second model synchronisation: the launcher started again on the same base path (and so the same
 * embedded HSQLDB), after the database was changed away from the model between the two starts.
 */
class RestartSynchronizationTest {
  private def boot(base: File): Launcher = {
    val l = new OwnRuntime(base, true).launcher
    assertEquals("RUNNING", l.getRuntime.getStatus.toString)
    l
  }

  private def stop(l: Launcher): Unit = {
    assertEquals(0, l.run("shutdown", new JSONObject).getInt("result"))
    l.stop()
    l.awaitStop()
  }

  private class Db(l: Launcher) {
    val core = l.getRuntime.getMainComponent.core
    val context: IContext = l.getRuntime.getMainComponent.createSystemContext
    def all(xpath: String): Seq[IDravivoObject] = core.retrieveXPathQuery(context, xpath).asScala.toSeq
    def one(xpath: String): IDravivoObject = { val r = all(xpath); assertEquals(xpath, 1, r.size); r.head }
    def value(o: IDravivoObject, member: String): AnyRef = o.getValue(context, member)
    def create(entity: String, values: (String, AnyRef)*): IDravivoObject = {
      val o = core.instantiate(context, entity)
      for ((k, v) <- values) o.setValue(context, k, v)
      core.commit(context, o)
      o
    }
    def change(o: IDravivoObject, values: (String, AnyRef)*): Unit = {
      for ((k, v) <- values) o.setValue(context, k, v)
      core.commit(context, o)
    }
    /** Waits for the XAS instance, which the cluster manager registers after the start. */
    def counts: Seq[Int] = {
      val deadline = System.currentTimeMillis + 10000
      while (all("//System.XASInstance").isEmpty && System.currentTimeMillis < deadline) Thread.sleep(100)
      Seq("System.Language", "System.UserRole", "System.TimeZone", "System.XASInstance").map(e => all("//" + e).size)
    }
  }

  @Test def aSecondStartAddsNoDuplicatesAndBringsTheDatabaseBackToTheModel(): Unit = {
    val base = AdminActionFixture.basePath()
    val first = boot(base)
    val db = new Db(first)
    val counts = db.counts
    assertEquals(1, counts.last)

    // Beyond the model: a language it doesn't have and a second role named as one of its roles.
    db.create("System.Language", "Code" -> "de_DE", "Description" -> "Deutsch")
    db.create("System.UserRole", "Name" -> "User")
    // Against the model: a role renamed and described otherwise, a time zone described otherwise.
    val admin = db.one("//System.UserRole[Name='Administrator']")
    db.change(admin, "Name" -> "Chief", "Description" -> "changed")
    db.change(db.one("//System.TimeZone[Code='Europe/Amsterdam']"), "Description" -> "old", "RawOffset" -> Int.box(0))
    // Users without a time zone (a new user has the default one): the named one gets the default time zone, the anonymous one not.
    val named = db.create("System.User", "Name" -> ("named-" + UUID.randomUUID), "IsAnonymous" -> java.lang.Boolean.FALSE, "System.User_TimeZone" -> null)
    val anonymous = db.create("System.User", "Name" -> ("anon-" + UUID.randomUUID), "IsAnonymous" -> java.lang.Boolean.TRUE, "System.User_TimeZone" -> null)
    assertEquals(2, db.all("//System.User[not(System.User_TimeZone/System.TimeZone)]").size)
    stop(first)

    val second = boot(base)
    try {
      val again = new Db(second)
      assertEquals(counts, again.counts)
      assertEquals(Set("en_US", "nl_NL"), again.all("//System.Language").map(again.value(_, "Code")).toSet)
      // The renamed role is found by its model GUID: the same object, with the model's name and description.
      val role = again.one("//System.UserRole[Name='Administrator']")
      assertEquals(admin.getId, role.getId)
      assertEquals("Administers users and the application", again.value(role, "Description"))
      assertEquals(1, again.all("//System.UserRole[Name='User']").size)
      val zone = again.one("//System.TimeZone[Code='Europe/Amsterdam']")
      assertEquals("(GMT+01:00) Amsterdam", again.value(zone, "Description"))
      assertEquals(3600000, again.value(zone, "RawOffset"))
      val utc = again.one("//System.TimeZone[Code='Etc/UTC']").getId
      assertEquals(utc, again.value(again.core.retrieveId(again.context, named.getId), "System.User_TimeZone"))
      assertNull(again.value(again.core.retrieveId(again.context, anonymous.getId), "System.User_TimeZone"))
    } finally stop(second)
  }
}
