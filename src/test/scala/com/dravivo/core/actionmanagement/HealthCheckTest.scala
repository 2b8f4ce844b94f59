/*
 * Starts its own runtime on a model whose Health microflow returns a text from its first end
 * event. It then checks that check_health reports sick, with that text as the diagnosis.
 */
package com.dravivo.core.actionmanagement

import com.dravivo.testing.OwnRuntime
import org.junit.Assert._
import org.junit.Test

/** check_health on a model whose health microflow returns a diagnosis. */
class HealthCheckTest {
  @Test def aDiagnosisFromTheHealthMicroflowReportsSick(): Unit = {
    val base = OwnRuntime.basePath()
    OwnRuntime.buildModel(base,
      """[o for o in document('MyFirstModule', 'Health')['ObjectCollection']['Objects'] if o['$Type'] == 'Microflows$EndEvent'][0]['ReturnValue'] = "'disk full'"""")
    val rt = new OwnRuntime(base, true)
    try {
      val health = rt.ok("check_health")
      assertEquals("sick", health.getString("health"))
      assertEquals("disk full", health.getString("diagnosis"))
    } finally rt.shutdown()
  }
}
