package com.dravivo.connectionbus

import java.awt.Frame
import java.sql.DriverManager

import com.dravivo.testing.StartedRuntime
import org.junit.Assert._
import org.junit.Test

/** start_hsqldb_gui on the running runtime: HSQLDB's manager window, connected through an HSQLDB server. Needs an X display (.ci/run starts Xvfb). */
class HsqldbGuiTest {
  @Test def theGuiOpensOnTheRuntimesDatabase(): Unit = {
    val answer = StartedRuntime.admin("start_hsqldb_gui")
    assertEquals(answer.toString, 0, answer.getInt("result"))

    val deadline = System.currentTimeMillis + 10000
    while (!Frame.getFrames.exists(_.isVisible) && System.currentTimeMillis < deadline) Thread.sleep(100)
    assertTrue("a window is open", Frame.getFrames.exists(_.isVisible))

    // The server the window connects to serves the runtime's own tables.
    val connection = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost/", "sa", "")
    try {
      val tables = connection.getMetaData.getTables(null, null, "%", Array("TABLE"))
      var names = List[String]()
      while (tables.next()) names ::= tables.getString("TABLE_NAME").toLowerCase
      assertTrue(names.toString, names.exists(_.endsWith("car")))
    } finally connection.close()
  }
}
