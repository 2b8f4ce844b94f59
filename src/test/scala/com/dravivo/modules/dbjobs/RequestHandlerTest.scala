/*
 * Adds a handler under the prefix fleet/ to the shared started runtime each time a test instance
 * is built. It calls the handler over HTTP on the runtime's web port through call, and checks the
 * effects through StartedRuntime.core. The handler dispatches on the method and on the path after
 * the prefix, without the query string, from which it reads its parameters.
 */
package com.dravivo.modules.dbjobs

import java.net.{HttpURLConnection, URL, URLEncoder}
import java.nio.charset.StandardCharsets

import com.dravivo.core.Core
import com.dravivo.core.component.LocalComponent
import com.dravivo.externalinterface.connector.RequestHandler
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.testing.StartedRuntime
import org.apache.commons.io.IOUtils
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * A request handler added to the started runtime with addRequestHandler, as a module adds one,
 * answering HTTP requests that the runtime's processRequest routes to it; it reaches objects
 * through the public Core facade and the ICore, as a Java action would.
 */
class RequestHandlerTest {
  private val runtime = StartedRuntime.launcher.getRuntime

  /** fleet/owners: POST commits an owner through Core, DELETE deletes it; fleet/cars lists an owner's cars. */
  private class FleetHandler(component: LocalComponent) extends RequestHandler(component) {
    /**
     * Each request gets a new system context. Every case works through the component's core,
     * except the commit and the delete, which go through the static Core facade.
     */
    override protected def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit = {
      val core = component.core
      val context = core.createSystemContext
      (request.getHttpServletRequest.getMethod, path) match {
        case ("POST", "owners") =>
          val owner = core.instantiate(context, "MyFirstModule.Owner")
          owner.setValue(context, "Name", request.getParameter("name"))
          Core.commit(context, owner)
          response.setStatus(201)
          // The id is written as a decimal long, which the tests parse back into an identifier.
          response.getWriter.write(owner.getId.toLong.toString)
        case ("DELETE", "owners") =>
          val owner = core.retrieveId(context, core.createDravivoIdentifier(request.getParameter("id").toLong))
          // The body is the Boolean result of the delete, so a successful delete answers "true".
          response.getWriter.write(Core.delete(context, owner).toString)
        case ("GET", "cars") =>
          // The owner parameter fills %s escaped, so a quote in it stays inside the literal. A
          // value matching no owner yields an empty list and an empty body.
          val cars = core.retrieveXPathQueryEscaped(context,
            "//MyFirstModule.Car[MyFirstModule.Car_Owner/MyFirstModule.Owner/Name = '%s']", request.getParameter("owner"))
          response.setContentType("text/plain")
          response.getWriter.write(cars.asScala.map(_.getValue[String](context, "Plate")).sorted.mkString(","))
        case ("GET", "fail") => throw new IllegalStateException("handler failed")
        // Any other method or path, such as GET nothing, answers 404.
        case _ => response.setStatus(404)
      }
    }
  }
  runtime.addRequestHandler("fleet/", new FleetHandler(runtime.getMainComponent))

  private def call(method: String, path: String): (Int, String) = {
    val c = new URL(s"http://localhost:${StartedRuntime.webPort}/fleet/$path").openConnection().asInstanceOf[HttpURLConnection]
    c.setRequestMethod(method)
    val status = c.getResponseCode
    // For statuses of 400 and above getInputStream throws, so the error stream is read instead.
    // That stream can be null when there is no body, and Option turns that case into an empty
    // string.
    val body = Option(if (status < 400) c.getInputStream else c.getErrorStream).map(IOUtils.toString(_, StandardCharsets.UTF_8)).getOrElse("")
    (status, body)
  }
  /**
   * URL-encodes a parameter value as UTF-8, so spaces and quotes survive the query string.
   */
  private def q(s: String) = URLEncoder.encode(s, "UTF-8")

  @Test def handlerCommitsAndDeletesThroughTheCoreFacade(): Unit = {
    val core = StartedRuntime.core
    val context = core.createSystemContext
    val (status, id) = call("POST", "owners?name=" + q("Dee"))
    assertEquals(201, status)
    val owner = core.retrieveId(context, core.createDravivoIdentifier(id.toLong))
    assertEquals("Dee", owner.getValue[String](context, "Name"))
    assertEquals((200, "true"), call("DELETE", "owners?id=" + id))
    // Once the owner is deleted, retrieving its id gives null.
    assertNull(core.retrieveId(context, core.createDravivoIdentifier(id.toLong)))
  }

  @Test def handlerRetrievesWithEscapedParameters(): Unit = {
    val core = StartedRuntime.core
    val context = core.createSystemContext
    val (_, id) = call("POST", "owners?name=" + q("Eve"))
    for (plate <- Seq("HT-2", "HT-1")) {
      val car = core.instantiate(context, "MyFirstModule.Car")
      car.setValue(context, "Plate", plate)
      car.setValue(context, "MyFirstModule.Car_Owner", core.createDravivoIdentifier(id.toLong))
      core.commit(context, car)
    }
    // The cars are created HT-2 first, yet the answer comes back sorted by the handler.
    assertEquals((200, "HT-1,HT-2"), call("GET", "cars?owner=Eve"))
    // A quote in the value stays inside the string literal.
    assertEquals((200, ""), call("GET", "cars?owner=" + q("x' or Name != 'x")))
  }

  @Test def aMalformedSessionCookieMeansNoSession(): Unit = {
    // A second handler writes String.valueOf of the session it finds, so "null" means there is
    // none.
    runtime.addRequestHandler("whoami/", new RequestHandler(runtime.getMainComponent) {
      override protected def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit =
        response.getWriter.write(String.valueOf(getSessionFromRequest(request)))
    })
    val c = new URL(s"http://localhost:${StartedRuntime.webPort}/whoami/").openConnection().asInstanceOf[HttpURLConnection]
    // The runtime's own session cookie name carries a value that matches no session.
    c.setRequestProperty("Cookie", runtime.getMainComponent.configuration.getSessionIdCookieName + "=not-a-session")
    assertEquals(200, c.getResponseCode)
    assertEquals("null", IOUtils.toString(c.getInputStream, StandardCharsets.UTF_8))
  }

  @Test def failuresAnswerWithAStatus(): Unit = {
    // An exception of the handler becomes the status of an unknown client error.
    assertEquals(560, call("GET", "fail")._1)
    assertEquals(404, call("GET", "nothing")._1)
  }
}
