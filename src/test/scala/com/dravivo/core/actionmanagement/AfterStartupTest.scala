/*
 * Builds a model whose AfterStartup microflow ends with false, starts its own runtime on it, and
 * checks that start answers code 12. The first start answers 2 until execute_ddl_commands has
 * created the database. The runtime is shut down in every case.
 */
package com.dravivo.core.actionmanagement

import com.dravivo.testing.OwnRuntime
import org.junit.Assert._
import org.junit.Test

/** An after-startup microflow that returns false stops the start. */
class AfterStartupTest {
  @Test def afterStartupReturningFalseFailsTheStartWithCode12(): Unit = {
    val base = OwnRuntime.basePath()
    OwnRuntime.buildModel(base,
      """for o in document('MyFirstModule', 'AfterStartup')['ObjectCollection']['Objects']:
        |    if o['$Type'] == 'Microflows$EndEvent': o['ReturnValue'] = 'false'""".stripMargin)
    val rt = new OwnRuntime(base, false)
    try {
      assertEquals(2, rt.admin("start").getInt("result"))
      rt.ok("execute_ddl_commands")
      val start = rt.admin("start")
      assertEquals(start.toString, 12, start.getInt("result"))
      assertEquals("After-startup-action failed.", start.getString("message"))
      assertNotEquals("RUNNING", rt.status)
    } finally rt.shutdown()
  }
}
