package com.dravivo.connectionbus

import java.util.{LinkedHashMap => JLinkedHashMap}

import com.dravivo.core.action.admin.AdminActionFixture
import com.dravivo.testing.OwnRuntime
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/** Retrieval on Debian's PostgreSQL (as StartTest starts it), where the SQL differs: LIMIT/OFFSET paging and ILIKE matching. */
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
      val table = core.retrieveOQLDataTable(ctx, "SELECT Plate FROM MyFirstModule.Car WHERE Plate LIKE 'pg-%' ORDER BY Plate DESC", 1, 0)
      assertEquals(Seq("PG-D"), table.getRows.asScala.map(_.getValue[String](ctx, 0)))
    } finally launcher.stop()
  }
}
