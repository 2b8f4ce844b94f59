package com.dravivo.testing

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.{Properties, UUID}

import com.dravivo.core.action.admin.AdminActionFixture
import com.dravivo.core.component.ICore
import com.dravivo.host.Launcher
import org.json.JSONObject
import org.junit.Assert.assertEquals

import scala.sys.process._

/**
 * A runtime of a test's own, started by the host's launcher as StartTest starts it, on a base path
 * (and so an embedded HSQLDB) the test chooses. With autostart off the test drives start and the
 * DDL admin actions itself.
 */
class OwnRuntime(val basePath: File, autostart: Boolean, settings: (String, String)*) {
  val adminPort: Int = OwnRuntime.freePort()
  // A port freed again may come back from the second ask: the two servers need two ports.
  val webPort: Int = Iterator.continually(OwnRuntime.freePort()).find(_ != adminPort).get

  val launcher: Launcher = {
    val p = new Properties
    for ((k, v) <- Seq("admin.port" -> adminPort.toString, "runtime.port" -> webPort.toString, "log.level" -> "NONE",
                       "autostart" -> autostart.toString, "BasePath" -> basePath.getPath,
                       "RuntimePath" -> new File(basePath, "runtime").getPath, "DatabaseType" -> "HSQLDB",
                       "DatabaseName" -> "default", "DatabaseHost" -> "localhost") ++ settings)
      p.setProperty(k, v)
    val l = new Launcher(p)
    l.boot()
    l
  }

  def core: ICore = launcher.getRuntime.getMainComponent.core

  def admin(action: String, params: JSONObject = new JSONObject): JSONObject = launcher.run(action, params)

  /** Runs the action and checks that it succeeded; returns its feedback. */
  def ok(action: String, params: JSONObject = new JSONObject): JSONObject = {
    val answer = admin(action, params)
    assertEquals(action + ": " + answer, 0, answer.getInt("result"))
    answer.getJSONObject("feedback")
  }

  def status: String = launcher.getRuntime.getStatus.toString

  def shutdown(): Unit = {
    admin("shutdown")
    launcher.stop()
    launcher.awaitStop()
  }
}

object OwnRuntime {
  def freePort(): Int = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }

  /** A new database on Debian's PostgreSQL server, which .ci/run starts with a role that may create databases. */
  def postgresql(): Seq[(String, String)] = Seq("DatabaseType" -> "POSTGRESQL", "DatabaseHost" -> "localhost:5432",
    "DatabaseName" -> ("dravivo_" + UUID.randomUUID().toString.replace("-", "").take(12)),
    "DatabaseUserName" -> "dravivo", "DatabasePassword" -> "dravivo")

  /**
   * Writes base/model/model.mdp from the shipped model.json changed by a Python statement on `m`
   * (the model as json.load reads it), with the model's own build_model.py.
   */
  def buildModel(base: File, edit: String): Unit = {
    val json = File.createTempFile("model", ".json")
    val script =
      s"""import json
         |m = json.load(open('runtime/model/model.json'))
         |def module(name): return [x for x in m['Modules'] if x['Name'] == name][0]
         |def entity(module_name, name): return [e for e in module(module_name)['DomainModel']['Entities'] if e['Name'] == name][0]
         |def document(module_name, name): return [d for d in module(module_name)['Documents'] if d.get('Name') == name][0]
         |$edit
         |json.dump(m, open('${json.getPath}', 'w'))
         |""".stripMargin
    val script_file = File.createTempFile("edit", ".py")
    Files.write(script_file.toPath, script.getBytes("UTF-8"))
    assertEquals("model edit", 0, Seq("python3", script_file.getPath).!)
    assertEquals("model build", 0, Seq("python3", "runtime/model/build_model.py", json.getPath, new File(base, "model/model.mdp").getPath).!)
  }

  def basePath(): File = AdminActionFixture.basePath()
}
