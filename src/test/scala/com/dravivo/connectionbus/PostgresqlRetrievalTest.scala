package com.dravivo.connectionbus

import java.util.{LinkedHashMap => JLinkedHashMap}

import com.dravivo.core.action.admin.AdminActionFixture
import com.dravivo.testing.OwnRuntime
import org.json.JSONObject
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/** Retrieval on Debian's PostgreSQL (as StartTest starts it), where the SQL differs: LIMIT/OFFSET paging, ILIKE matching, ids that compare only with numbers, no boolean TRUE for an id. */
class PostgresqlRetrievalTest {
  @Test def pagingAndCaseInsensitiveMatching(): Unit = {
    val launcher = new OwnRuntime(AdminActionFixture.basePath(), true, OwnRuntime.postgresql(): _*).launcher
    try {
      val core = launcher.getRuntime.getMainComponent.core
      val ctx = core.createSystemContext()
      for (plate <- Seq("PG-D", "PG-B", "PG-A", "PG-C")) {
        val c = core.instantiate(ctx, "MyFirstModule.Car")
        c.setValue(ctx, "Plate", plate)
        core.commit(ctx, c)
      }
      val sort = new JLinkedHashMap[String, String]; sort.put("Plate", "asc")
      val page = core.retrieveXPathQuery(ctx, "//MyFirstModule.Car[starts-with(Plate, 'PG-')]", 2, 1, sort)
      assertEquals(Seq("PG-B", "PG-C"), page.asScala.map(_.getValue[String](ctx, "Plate")))
      assertEquals(4L, core.retrieveXPathQueryAggregate(ctx, "count(//MyFirstModule.Car[contains(Plate, 'pg-')])").longValue)
      // A prefix ending in a letter is matched as a range of the lower-cased column.
      assertEquals(1L, core.retrieveXPathQueryAggregate(ctx, "count(//MyFirstModule.Car[starts-with(Plate, 'pg-b')])").longValue)
      val table = core.retrieveOQLDataTable(ctx, "SELECT Plate FROM MyFirstModule.Car WHERE Plate LIKE 'pg-%' ORDER BY Plate DESC", 1, 0)
      assertEquals(Seq("PG-D"), table.getRows.asScala.map(_.getValue[String](ctx, 0)))
    } finally launcher.stop()
  }

  /** An id written as a quoted literal (as SessionManager finds a user's sessions) compared with an association or with id. */
  @Test def idLiteralsComparedWithAnAssociationOrId(): Unit = {
    val launcher = new OwnRuntime(AdminActionFixture.basePath(), true, OwnRuntime.postgresql(): _*).launcher
    try {
      val core = launcher.getRuntime.getMainComponent.core
      val ctx = core.createSystemContext()
      val owner = core.commit(ctx, core.instantiate(ctx, "MyFirstModule.Owner"))
      val car = core.instantiate(ctx, "MyFirstModule.Car")
      car.setValue(ctx, "Plate", "PG-ID")
      car.setValue(ctx, "MyFirstModule.Car_Owner", owner.getId)
      core.commit(ctx, car)
      val byOwner = core.retrieveXPathQueryEscaped(ctx, "//%s[%s='%s']", "MyFirstModule.Car", "MyFirstModule.Car_Owner", String.valueOf(owner.getId.toLong))
      assertEquals(Seq(car.getId.toLong), byOwner.asScala.map(_.getId.toLong))
      assertEquals(1, core.retrieveXPathQuery(ctx, s"//MyFirstModule.Owner[id='${owner.getId.toLong}']").size)
    } finally launcher.stop()
  }

  /** get_logged_in_user_names with persistent sessions reads //System.User[System.Session_User], a bare association (not compared with TRUE). */
  @Test def loggedInUserNamesOfPersistentSessions(): Unit = {
    val rt = new OwnRuntime(AdminActionFixture.basePath(), true, OwnRuntime.postgresql() :+ ("PersistentSessions" -> "true"): _*)
    try {
      rt.ok("create_admin_user", new JSONObject("""{"username":"Keeper","password":"Keeper-Pa55word!"}"""))
      rt.core.login("Keeper", "Keeper-Pa55word!")
      val names = rt.ok("get_logged_in_user_names")
      assertEquals(1, names.getInt("count"))
      assertEquals("Keeper", names.getJSONArray("users").getString(0))
    } finally rt.shutdown()
  }
}
