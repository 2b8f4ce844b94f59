/*
 * Integration tests for the schema jobs, each run on HSQLDB and on PostgreSQL with its own runtime
 * and base directory. A runtime is created without starting, then driven through the admin
 * actions: start reports the state of the database, execute_ddl_commands brings it in line, and a
 * second start runs it. Helpers read tables and rows directly through JDBC connections from the
 * connection bus, closing each one. The model is changed between runs by `OwnRuntime.buildModel`,
 * which edits the model with a script before the next runtime reads it.
 */
package com.dravivo.connectionbus.sync

import com.dravivo.testing.OwnRuntime
import org.json.JSONObject
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

/**
 * The connection bus's schema jobs as the host drives them through the admin actions: start
 * reports a missing (2) or outdated (3) database, get_ddl_commands lists the commands,
 * execute_ddl_commands creates the database or runs them, and start again.
 */
class SchemaSyncTest {
  /**
   * Options for get_ddl_commands; the test that passes them reads the command texts from
   * `ddl_commands`.
   */
  private val verbose = new JSONObject().put("verbose", true)

  /**
   * Runs the SQL on a pooled connection and returns the first column of every row as a string; the
   * connection is closed even if the query fails.
   */
  private def query(rt: OwnRuntime, sql: String): Seq[String] = {
    val c = rt.launcher.getRuntime.getMainComponent.connectionBus.getConnection
    try {
      val rs = c.createStatement.executeQuery(sql)
      val values = mutable.Buffer[String]()
      while (rs.next()) values += rs.getString(1)
      values
    } finally c.close()
  }

  /**
   * Lists the names of all plain tables through JDBC metadata, with no catalog or schema filter.
   */
  private def tables(rt: OwnRuntime): Set[String] = {
    val c = rt.launcher.getRuntime.getMainComponent.connectionBus.getConnection
    try {
      val rs = c.getMetaData.getTables(null, null, "%", Array("TABLE"))
      val names = mutable.Set[String]()
      while (rs.next()) names += rs.getString("TABLE_NAME")
      names.toSet
    } finally c.close()
  }

  /**
   * HSQLDB settings; the fresh-database test expects the missing-database feedback to name this
   * DatabaseName.
   */
  private val hsqldb = Seq("DatabaseName" -> "default")

  private def postgresql() = OwnRuntime.postgresql()

  /** A database made by a first start on the shipped model, with that runtime shut down. */
  private def existingDatabase(database: Seq[(String, String)]): java.io.File = {
    val base = OwnRuntime.basePath()
    val first = new OwnRuntime(base, true, database: _*)
    assertEquals("RUNNING", first.status)
    first.shutdown()
    base
  }

  @Test def freshDatabaseOnHsqldb(): Unit = freshDatabaseGetsTheMetadataTablesAndATablePerEntityAndAssociation(hsqldb)
  @Test def freshDatabaseOnPostgresql(): Unit = freshDatabaseGetsTheMetadataTablesAndATablePerEntityAndAssociation(postgresql())
  @Test def secondStartOnHsqldb(): Unit = secondStartOnTheSameDatabaseNeedsNoDdl(hsqldb)
  @Test def secondStartOnPostgresql(): Unit = secondStartOnTheSameDatabaseNeedsNoDdl(postgresql())
  @Test def changedModelOnHsqldb(): Unit = changedModelIsBroughtInLineByTheDdlCommands(hsqldb)
  @Test def changedModelOnPostgresql(): Unit = changedModelIsBroughtInLineByTheDdlCommands(postgresql())
  /** Start's database check gives its connection back, so a pool of two connections is enough to start. */
  @Test def startKeepsNoConnection(): Unit = {
    // Limits the pool to two connections and waits up to 3000 for one, so the start can only
    // finish if each connection it takes is handed back.
    val rt = new OwnRuntime(OwnRuntime.basePath(), true, "ConnectionPoolingMaxActive" -> "2", "ConnectionPoolingMaxWait" -> "3000")
    assertEquals("RUNNING", rt.status)
    rt.shutdown()
  }
  @Test def widenedAttributeOnHsqldb(): Unit = integerWidenedToLongAndBackKeepsItsValues(hsqldb)
  @Test def widenedAttributeOnPostgresql(): Unit = integerWidenedToLongAndBackKeepsItsValues(postgresql())

  private def freshDatabaseGetsTheMetadataTablesAndATablePerEntityAndAssociation(database: Seq[(String, String)]): Unit = {
    val rt = new OwnRuntime(OwnRuntime.basePath(), false, database: _*)
    val missing = rt.admin("start")
    // Result 2 means the database is missing; `missing.toString` is the failure message, so a
    // wrong result shows the whole reply.
    assertEquals(missing.toString, 2, missing.getInt("result"))
    assertEquals("The database to be used does not exist.", missing.getString("message"))
    assertEquals(database.toMap.apply("DatabaseName"), missing.getJSONObject("feedback").getString("dbname"))
    // On a missing database this creates it, and the next start then runs.
    rt.ok("execute_ddl_commands")
    rt.ok("start")
    assertEquals("RUNNING", rt.status)

    val present = tables(rt)
    // The metadata tables, by the part of their names after `$`.
    val byName = present.map(n => n.substring(n.indexOf('$') + 1) -> n).toMap
    for (t <- Seq("version", "entity", "attribute", "association", "index", "index_column", "sequence", "entityidentifier"))
      assertTrue(t, byName.contains(t))
    val bus = rt.launcher.getRuntime.getMainComponent.connectionBus
    val entities = rt.core.getMetaObjects.asScala.filter(_.isPersistable).toSeq
    // Every persistable entity and every association must have its table, under the name the
    // connection bus derives for it.
    for (e <- entities) assertTrue(e.getName, present.contains(bus.getDatabaseTableName(e)))
    for (a <- rt.core.getMetaAssociations.asScala) assertTrue(a.getName, present.contains(bus.getDatabaseTableName(a)))
    // The metadata records each persistable entity by name.
    assertEquals(entities.map(_.getName).toSet, query(rt, "SELECT \"entity_name\" FROM \"" + byName("entity") + "\"").toSet)
    // After creation, no commands are left to run.
    assertEquals(0, rt.ok("get_ddl_commands").getInt("count"))
    rt.shutdown()
  }

  private def secondStartOnTheSameDatabaseNeedsNoDdl(database: Seq[(String, String)]): Unit = {
    val rt = new OwnRuntime(existingDatabase(database), false, database: _*)
    rt.ok("start")
    assertEquals("RUNNING", rt.status)
    // The database already matches the model, so no commands are listed.
    assertEquals(0, rt.ok("get_ddl_commands").getInt("count"))
    // The data of the first start is read back: its user roles with their grantable roles.
    val context = rt.core.createSystemContext
    // Only data written by the first start can be read here, so this proves the database was
    // reused rather than recreated.
    assertEquals(Set("Administrator", "User", "Viewer"),
      rt.core.retrieveXPathQuery(context, "//System.UserRole").asScala.map(_.getValue[String](context, "Name")).toSet)
    rt.shutdown()
  }

  private def integerWidenedToLongAndBackKeepsItsValues(database: Seq[(String, String)]): Unit = {
    val base = OwnRuntime.basePath()
    val first = new OwnRuntime(base, true, database: _*)
    val c = first.core.createSystemContext
    val car = first.core.instantiate(c, "MyFirstModule.Car")
    car.setValue(c, "Plate", "WIDE-1")
    car.setValue(c, "Seats", Int.box(2))
    first.core.commit(c, car)
    first.shutdown()
    // The script changes the type of Car's Seats attribute to Long.
    OwnRuntime.buildModel(base, "[a for a in entity('MyFirstModule', 'Car')['Attributes'] if a['Name'] == 'Seats'][0]['Type'] = 'Long'")
    val rt = new OwnRuntime(base, false, database: _*)
    // Result 3 means the database exists but is outdated.
    assertEquals(3, rt.admin("start").getInt("result"))
    rt.ok("execute_ddl_commands")
    rt.ok("start")
    // The column is converted, not dropped and added again: the stored value stays.
    val context = rt.core.createSystemContext
    assertEquals(Seq(2L), rt.core.retrieveXPathQuery(context, "//MyFirstModule.Car[Plate = 'WIDE-1']").asScala.map(_.getValue[java.lang.Long](context, "Seats")))
    rt.shutdown()
    // Made an Integer again, the column is converted back, with its value.
    OwnRuntime.buildModel(base, "pass")
    val narrowed = new OwnRuntime(base, false, database: _*)
    assertEquals(3, narrowed.admin("start").getInt("result"))
    narrowed.ok("execute_ddl_commands")
    narrowed.ok("start")
    // The type name is lowercased so the comparison does not depend on case.
    assertEquals(Seq("integer"), query(narrowed, "SELECT DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'myfirstmodule$car' AND COLUMN_NAME = 'seats'").map(_.toLowerCase))
    val narrowedContext = narrowed.core.createSystemContext
    assertEquals(Seq(2), narrowed.core.retrieveXPathQuery(narrowedContext, "//MyFirstModule.Car[Plate = 'WIDE-1']").asScala.map(_.getValue[java.lang.Integer](narrowedContext, "Seats")))
    narrowed.shutdown()
  }

  private def changedModelIsBroughtInLineByTheDdlCommands(database: Seq[(String, String)]): Unit = {
    val base = existingDatabase(database)
    // The script adds a Note attribute to Car and a Garage entity copied from Owner, with every
    // $ID in the copy replaced by a new random one.
    OwnRuntime.buildModel(base,
      """entity('MyFirstModule', 'Car')['Attributes'].append({'$Type': 'DomainModels$Attribute', '$ID': '0e4b3c2a-1d5f-4c6e-9a7b-2f3e4d5c6b7a',
        |  'Name': 'Note', 'Type': 'String', 'Length': 200, 'LocalizeDate': False, 'Enumeration': '',
        |  'Value': {'$Type': 'DomainModels$StoredValue', '$ID': '1e4b3c2a-1d5f-4c6e-9a7b-2f3e4d5c6b7a', 'DefaultValue': ''}})
        |import re, uuid
        |garage = json.loads(re.sub('"\\$ID": "[^"]*"', lambda _: '"$ID": "%s"' % uuid.uuid4(), json.dumps(entity('MyFirstModule', 'Owner')).replace('Owner', 'Garage')))
        |module('MyFirstModule')['DomainModel']['Entities'].append(garage)""".stripMargin)
    val rt = new OwnRuntime(base, false, database: _*)
    val outdated = rt.admin("start")
    assertEquals(outdated.toString, 3, outdated.getInt("result"))
    // The reported count of commands is used below to check the message and the length of the
    // list.
    val count = outdated.getJSONObject("feedback").getInt("numberofcommands")
    assertEquals(s"The database has to be updated. ($count database change queries needed)", outdated.getString("message"))
    // Started again before the commands run, it reports the same commands, not each once more.
    assertEquals(outdated.toString, rt.admin("start").toString)

    val listed = rt.ok("get_ddl_commands", verbose)
    assertEquals(count, listed.getInt("count"))
    // Reads exactly `count` entries from the verbose listing.
    val commands = (0 until count).map(listed.getJSONArray("ddl_commands").getString)
    assertTrue(commands.mkString("\n"), commands.exists(c => c.startsWith("ALTER TABLE \"myfirstmodule$car\"") && c.contains("ADD \"note\"")))
    assertTrue(commands.mkString("\n"), commands.exists(_.startsWith("CREATE TABLE \"myfirstmodule$garage\"")))
    // Nothing runs until the commands are executed.
    assertEquals("{}", rt.ok("get_current_ddl_command").toString)
    // The Note column does not exist in any table yet.
    assertEquals(0, query(rt, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE COLUMN_NAME = 'note'").head.toInt)

    // While a transaction holds the car table, get_current_ddl_command shows the waiting command.
    val blocker = rt.launcher.getRuntime.getMainComponent.connectionBus.getConnection
    blocker.setAutoCommit(false)
    blocker.createStatement.executeUpdate("UPDATE \"myfirstmodule$car\" SET \"seats\" = \"seats\"")
    // Runs execute_ddl_commands on the global execution context so this thread can poll while it
    // waits.
    val executed = Future(rt.admin("execute_ddl_commands"))
    var current = new JSONObject
    val deadline = System.currentTimeMillis + 10000
    // Polls every 20 ms for up to 10 seconds until the current command names the car table.
    while (!current.optString("command").contains("myfirstmodule$car") && System.currentTimeMillis < deadline) {
      Thread.sleep(20); current = rt.ok("get_current_ddl_command")
    }
    // The rollback ends the blocking transaction so the waiting DDL can go on.
    blocker.rollback(); blocker.close()
    assertTrue(current.toString, current.getString("command").contains("ADD \"note\""))
    // Counted from 1, in the order get_ddl_commands lists them.
    assertEquals(commands.indexWhere(_.contains("ADD \"note\"")) + 1, current.getInt("index"))
    // Waits up to 20 seconds for the commands to finish; result 0 means they ran.
    val done = Await.result(executed, 20.seconds)
    assertEquals(current + " " + done, 0, done.getInt("result"))
    // With nothing running, the current command is again an empty object.
    assertEquals("{}", rt.ok("get_current_ddl_command").toString)
    assertEquals(0, rt.ok("get_ddl_commands").getInt("count"))
    rt.ok("start")
    assertEquals("RUNNING", rt.status)

    val context = rt.core.createSystemContext
    // Writing a car with Note and a Garage shows the new column and table can be used.
    val car = rt.core.instantiate(context, "MyFirstModule.Car")
    car.setValue(context, "Plate", "NOTE-1")
    car.setValue(context, "Seats", Int.box(2))
    car.setValue(context, "Note", "serviced")
    rt.core.commit(context, car)
    val garage = rt.core.instantiate(context, "MyFirstModule.Garage")
    garage.setValue(context, "Name", "North")
    rt.core.commit(context, garage)
    val found = rt.core.retrieveXPathQuery(context, "//MyFirstModule.Car[Note = 'serviced']").asScala
    assertEquals(Seq("NOTE-1"), found.map(_.getValue[String](context, "Plate")))
    assertEquals(Seq("North"), rt.core.retrieveXPathQuery(context, "//MyFirstModule.Garage").asScala.map(_.getValue[String](context, "Name")))
    rt.shutdown()
  }
}
