/*
 * Starts the whole program through OwnRuntime on a fresh base path, then talks to it through JSON
 * POSTs to its admin port and a GET on its web port. It stops it with the shutdown admin action
 * and waits for the launcher to finish. startsAndAnswers serves both database setups: no settings
 * for the embedded database, and OwnRuntime.postgresql's settings for PostgreSQL.
 */
package com.dravivo.host

import java.io.File
import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.dravivo.core.action.admin.AdminActionFixture
import com.dravivo.testing.OwnRuntime
import org.apache.commons.io.IOUtils
import org.json.JSONObject
import org.junit.Assert._
import org.junit.Test

/** The program started as the README's start command starts it: the launcher, its admin port and its HTTP port. */
class StartTest {
  /**
   * Sends {"action": action, "params": {}} and parses the whole reply as JSON; the callers read
   * either its "feedback" object or its "result" number.
   */
  private def admin(port: Int, action: String): JSONObject = {
    val c = new URL(s"http://localhost:$port/").openConnection().asInstanceOf[HttpURLConnection]
    c.setRequestMethod("POST"); c.setDoOutput(true)
    c.getOutputStream.write(new JSONObject().put("action", action).put("params", new JSONObject()).toString.getBytes(StandardCharsets.UTF_8))
    new JSONObject(IOUtils.toString(c.getInputStream, StandardCharsets.UTF_8))
  }

  private def startsAndAnswers(database: (String, String)*): Unit = {
    val base = AdminActionFixture.basePath()
    // index.html is overwritten before start, so the page served on the web port has known
    // content.
    Files.write(new File(base, "web/index.html").toPath, "<p>shipped</p>".getBytes(StandardCharsets.UTF_8))
    val runtime = new OwnRuntime(base, true, database: _*)
    val adminPort = runtime.adminPort

    assertEquals("RUNNING", admin(adminPort, "runtime_status").getJSONObject("feedback").getString("status"))
    assertEquals("Dravivo Runtime", admin(adminPort, "about").getJSONObject("feedback").getString("name"))
    val statistics = admin(adminPort, "runtime_statistics")
    // A result of 0 means success; otherwise the whole JSON text becomes the failure message.
    assertEquals(statistics.toString, 0, statistics.getInt("result"))
    val page = new URL(s"http://localhost:${runtime.webPort}/index.html").openConnection().asInstanceOf[HttpURLConnection]
    assertEquals(200, page.getResponseCode)
    assertEquals("<p>shipped</p>", IOUtils.toString(page.getInputStream, StandardCharsets.UTF_8))
    val down = admin(adminPort, "shutdown")
    assertEquals(down.toString, 0, down.getInt("result"))
    // Blocks until the launcher has stopped after the shutdown action.
    runtime.launcher.awaitStop()
  }

  @Test def startsOnTheEmbeddedHsqldb(): Unit = startsAndAnswers()

  /** Debian's PostgreSQL server, which .ci/run installs and starts with a role that may create databases. */
  @Test def startsOnPostgresql(): Unit = startsAndAnswers(OwnRuntime.postgresql(): _*)
}
