package com.dravivo.testing

import java.io.File

import com.dravivo.core.action.admin.AdminActionFixture
import com.dravivo.core.component.ICore
import com.dravivo.host.Launcher
import org.json.JSONObject
import org.junit.Assert.assertEquals

/**
 * One runtime per test run, started as the README's start command starts it (the launcher, on the
 * shipped model, with the embedded HSQLDB under a fresh base path), for the tests of the jobs that
 * need the database.
 */
object StartedRuntime {
  private lazy val runtime: OwnRuntime = {
    val r = new OwnRuntime(AdminActionFixture.basePath(), true)
    assertEquals("the runtime started", "RUNNING", r.status)
    r
  }

  def basePath: File = runtime.basePath
  def webPort: Int = runtime.webPort
  def launcher: Launcher = runtime.launcher
  def core: ICore = runtime.core

  /** Runs an admin action as the admin port does and returns its answer. */
  def admin(action: String, params: JSONObject = new JSONObject): JSONObject = runtime.admin(action, params)
}
