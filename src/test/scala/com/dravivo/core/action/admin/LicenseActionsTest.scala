/*
 * Checks the licence actions on a runtime whose start stopped at the database, with no licence key
 * installed. The fixture's companion points the Java user preferences at a temporary directory, so
 * a run finds no stored key. Each test still gets a fresh runtime through @Before and @After.
 */
package com.dravivo.core.action.admin

import com.dravivo.core.util.license.{LicenseUtil, LicenseVerificationException}
import org.junit.Assert._
import org.junit.{After, Before, Test}

/** set_license and get_license_information. No key is made: the runtime stays in the trial. */
class LicenseActionsTest {
  private val f = new AdminActionFixture

  @Before def start(): Unit = f.startWithoutDatabase()

  @After def shutdown(): Unit = f.shutdown()

  @Test def licenseInformationWithoutKeyHasOnlyTheLicenseId(): Unit = {
    val info = f.run("get_license_information")
    assertFalse(info.toString, info.has("license"))
    // Base64 of a SHA-1 digest.
    assertEquals(28, info.getString("license_id").length)
    // Asking twice gives the same id, so the id stays stable across calls.
    assertEquals(info.getString("license_id"), f.run("get_license_information").getString("license_id"))
  }

  @Test def setLicenseNeedsAKey(): Unit =
    assertEquals("Action requires 'license_key' param", f.refused("set_license").getMessage)

  @Test def setLicenseRefusesAnInvalidKeyAndKeepsTheTrial(): Unit = {
    // The value is no valid key, and the action keeps the verification exception as the cause.
    val e = f.refused("set_license", """{"license_key":"bm90IGEgbGljZW5zZSBrZXk="}""")
    assertEquals("Error handling license key", e.getMessage)
    assertTrue(String.valueOf(e.getCause), e.getCause.isInstanceOf[LicenseVerificationException])
    // After the refusal no key is stored, and the main component's licence stays the developer
    // edition.
    assertNull(LicenseUtil.getLicenseKey)
    assertTrue(f.runtime.getMainComponent.licenseUtil.isDeveloperEdition)
    assertFalse(f.run("get_license_information").has("license"))
  }
}
