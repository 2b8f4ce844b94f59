/*
 * Builds a bare MxRuntimeImpl over a temporary directory tree and registers a
 * ResourceRequestHandler under "" for it. Each request goes through processRequest with stubs; the
 * response stub records status, content type, headers and body into an Answer. The fields run in
 * order for each test instance, so every test gets fresh files and a fresh runtime, and clean
 * deletes the tree afterwards. The tests cover index files, content types, cache headers,
 * conditional requests, missing files and paths that climb out of the roots. The last test uses
 * StartedRuntime's real HTTP port instead.
 */
package com.dravivo.externalinterface.connector

import java.io.{ByteArrayOutputStream, File}
import java.net.{HttpURLConnection, URL}
import java.nio.file.Files
import java.time.format.DateTimeFormatter
import java.time.{ZoneOffset, ZonedDateTime}

import com.dravivo.configuration.ConfigurationRegistry
import com.dravivo.core.component.{ICore, LocalComponent}
import com.dravivo.core.impl.MxRuntimeImpl
import com.dravivo.host.{HostEventAdmin, HostLogManager}
import com.dravivo.logging.LogLevel
import com.dravivo.m2ee.api.{AdminAction, IAppContainer, IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.testing.{StartedRuntime, Stub, TestConfiguration}
import javax.servlet.http.HttpServletRequest
import org.apache.commons.io.{FileUtils, IOUtils}
import org.junit.Assert._
import org.junit.{After, Test}

import scala.collection.mutable

/**
 * The runtime's default request handler, ResourceRequestHandler (016), registered under "" as the
 * runtime registers it at start, answering requests that MxRuntimeImpl.processRequest routes.
 */
class ResourceRequestHandlerTest {
  /**
   * The web and client roots both live under base, next to files that must never be served.
   */
  private val base = Files.createTempDirectory("webroot-test").toFile
  private val web = new File(base, "web")
  private val client = new File(base, "mxclientsystem")
  private def put(file: File, content: String) = FileUtils.writeStringToFile(file, content, "UTF-8")
  put(new File(web, "index.html"), "<h1>Fleet</h1>")
  put(new File(web, "css/app.css"), "h1 { color: navy }")
  put(new File(client, "mxui.js"), "var mx = {};")
  put(new File(base, "secret.txt"), "do not serve")
  // web2's path string begins with the web root's path, so this file is reachable only if the root
  // check compares text prefixes rather than directories.
  put(new File(base, "web2/secret.txt"), "do not serve either")

  private val logManager = new HostLogManager(LogLevel.NONE)
  private val runtime = new MxRuntimeImpl
  runtime.setLogManager(logManager)
  runtime.setEventAdmin(new HostEventAdmin)
  runtime.setConfigurationRegistry(new ConfigurationRegistry)
  private val container = new IAppContainer {
    def registerAdminAction(aa: AdminAction): Unit = ()
    def registerMonitoringAction(aa: AdminAction): Unit = ()
    // Answers null for any other extension; the .js check below expects application/octet-stream
    // in that case.
    def getMimeType(fileName: String): String =
      if (fileName.endsWith(".html")) "text/html" else if (fileName.endsWith(".css")) "text/css" else null
  }
  runtime.initialize(container)
  /**
   * Each stub answers only the listed calls; the handler's loggers come from the log manager at
   * level NONE.
   */
  private val core = Stub[ICore] { case ("getLogger", Seq(name: String)) => logManager.getLogNode(name) }
  private val component = Stub[LocalComponent] { case ("core", _) => core }
  runtime.addRequestHandler("", new ResourceRequestHandler(component,
    TestConfiguration("PublicWebrootPath" -> web.getPath, "MxClientSystemPath" -> client.getPath)))

  @After def clean(): Unit = FileUtils.deleteDirectory(base)

  private class Answer {
    /**
     * 200 by default, because a successful answer may not set a status at all.
     */
    var status = 200
    val headers = mutable.Map[String, String]()
    var contentType: String = _
    val body = new ByteArrayOutputStream
    def text = body.toString("UTF-8")
  }

  private def get(path: String, headers: (String, String)*): Answer = {
    // Splits at the first "?" only: "/css/app.css?v=2" gives ("/css/app.css", "v=2"), and a path
    // without a query gives null, as a servlet's getQueryString does.
    val (resourcePath, query) = path.split("\\?", 2) match {
      case Array(p, q) => (p, q)
      case Array(p) => (p, null)
    }
    val servletRequest = Stub[HttpServletRequest] { case ("getQueryString", _) => query }
    val request = Stub[IMxRuntimeRequest] {
      case ("getResourcePath", _) => resourcePath
      case ("isFileUpload", _) => false
      // A header the test does not give answers null, as a servlet request does.
      case ("getHeader", Seq(name: String)) => headers.toMap.getOrElse(name, null)
      case ("getContext", _) => container
      case ("getHttpServletRequest", _) => servletRequest
    }
    val answer = new Answer
    val response = Stub[IMxRuntimeResponse] {
      case ("getOutputStream", _) => answer.body
      case ("setStatus", Seq(status: Integer)) => answer.status = status
      case ("setContentType", Seq(contentType: String)) => answer.contentType = contentType
      // A repeated header name keeps only its last value.
      case ("addHeader", Seq(name: String, value: String)) => answer.headers(name) = value
    }
    runtime.processRequest(request, response)
    answer
  }

  /** An HTTP date as clients send and read it (RFC 7231 IMF-fixdate, always "GMT"). */
  private def httpDate(value: String) = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)

  @Test def servesTheIndexFileOfTheWebRoot(): Unit = {
    val answer = get("/")
    assertEquals(200, answer.status)
    assertEquals("<h1>Fleet</h1>", answer.text)
    assertEquals("text/html", answer.contentType)
    // HTTP dates carry whole seconds, so the file time in milliseconds is divided by 1000 before
    // comparing.
    assertEquals(new File(web, "index.html").lastModified / 1000, httpDate(answer.headers("Last-Modified")).toEpochSecond)
    // An Expires time already past means the page is not cached.
    assertTrue("not cached", httpDate(answer.headers("Expires")).isBefore(ZonedDateTime.now(ZoneOffset.UTC)))
  }

  @Test def servesTheClientSystemAndCachesCacheBustedResources(): Unit = {
    val script = get("/mxclientsystem/mxui.js")
    assertEquals("var mx = {};", script.text)
    assertEquals("application/octet-stream", script.contentType)
    // A purely numeric query marks a cache-busted resource and gets a future Expires; "v=2" does
    // not.
    val css = get("/css/app.css?1702570000")
    assertEquals("h1 { color: navy }", css.text)
    assertTrue("cached", httpDate(css.headers("Expires")).isAfter(ZonedDateTime.now(ZoneOffset.UTC)))
    assertTrue("without a cache-busting number not cached",
      httpDate(get("/css/app.css?v=2").headers("Expires")).isBefore(ZonedDateTime.now(ZoneOffset.UTC)))
  }

  @Test def answersNotModifiedUnlessTheFileIsNewerThanTheClientsCopy(): Unit = {
    val index = new File(web, "index.html")
    // The file time becomes 1700000000000 ms, that is 1700000000 s: a header of that same second
    // gives 304 with an empty body, and one a second earlier gives 200 with the full page.
    index.setLastModified(1700000000000L)
    val sameCopy = get("/index.html", "If-Modified-Since" -> "Tue, 14 Nov 2023 22:13:20 GMT")
    assertEquals(304, sameCopy.status)
    assertEquals("", sameCopy.text)
    val olderCopy = get("/index.html", "If-Modified-Since" -> "Tue, 14 Nov 2023 22:13:19 GMT")
    assertEquals(200, olderCopy.status)
    assertEquals("<h1>Fleet</h1>", olderCopy.text)
  }

  @Test def answersNotFoundForAMissingFile(): Unit = {
    val answer = get("/pages/missing.html")
    assertEquals(404, answer.status)
    assertEquals("", answer.text)
  }

  @Test def refusesPathsOutsideTheWebRoot(): Unit = {
    // Each path uses ".." to leave a root; each must get a status of 400 or above and no body.
    for (path <- Seq("/../secret.txt", "/css/../../secret.txt", "/../web2/secret.txt", "/mxclientsystem/../secret.txt")) {
      val answer = get(path)
      assertTrue(path + " answered " + answer.status, answer.status >= 400)
      assertEquals(path, "", answer.text)
    }
  }

  @Test def servesAFileWhoseNameTheClientEncodes(): Unit = {
    // Writes into StartedRuntime's web root, not this test's temporary one; the client sends the
    // space as %20, which the server must decode.
    put(new File(StartedRuntime.basePath, "web/img/my logo.txt"), "logo")
    val c = new URL(s"http://localhost:${StartedRuntime.webPort}/img/my%20logo.txt").openConnection().asInstanceOf[HttpURLConnection]
    assertEquals(200, c.getResponseCode)
    assertEquals("logo", IOUtils.toString(c.getInputStream, "UTF-8"))
  }
}
