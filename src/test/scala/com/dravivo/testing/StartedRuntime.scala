package com.dravivo.testing

import java.io.File
import java.net.ServerSocket
import java.util.Properties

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
  private def freePort(): Int = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }

  lazy val basePath: File = AdminActionFixture.basePath()
  lazy val adminPort: Int = freePort()
  lazy val webPort: Int = freePort()

  lazy val launcher: Launcher = {
    val settings = new Properties
    for ((k, v) <- Seq("admin.port" -> adminPort.toString, "runtime.port" -> webPort.toString, "log.level" -> "NONE",
                       "BasePath" -> basePath.getPath, "RuntimePath" -> new File(basePath, "runtime").getPath,
                       "DatabaseType" -> "HSQLDB", "DatabaseName" -> "default", "DatabaseHost" -> "localhost"))
      settings.setProperty(k, v)
    val l = new Launcher(settings)
    l.boot()
    assertEquals("the runtime started", "RUNNING", l.getRuntime.getStatus.toString)
    l
  }

  def core: ICore = launcher.getRuntime.getMainComponent.core

  /** Runs an admin action as the admin port does and returns its answer. */
  def admin(action: String, params: JSONObject = new JSONObject): JSONObject = launcher.run(action, params)
}
