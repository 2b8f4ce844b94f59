package com.dravivo.core.session

import java.util.UUID

import com.dravivo.core.session.SessionUsers._
import com.dravivo.core.state.internal.InMemorySessionStateStoreAndMonitoring
import com.dravivo.core.state.InternalState
import com.dravivo.testing.{OwnRuntime, StartedRuntime}
import com.dravivo.systemwideinterfaces.core.IContext.ExecutionType
import com.dravivo.systemwideinterfaces.core.{BackgroundJobInfo, IDravivoObject}
import org.json.JSONObject
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * The session state stores the configuration selects: in memory on a single instance (the one the
 * started runtime uses), the System.State table (mxdb) when clustered. Redis: RedisStateStoreTest.
 */
class StateStoreTest {
  private def core = StartedRuntime.core

  private def owner(name: String): IDravivoObject = {
    val ctx = core.createSystemContext
    val o = core.instantiate(ctx, "MyFirstModule.Owner")
    o.setValue(ctx, "Name", name)
    o
  }

  @Test def singleInstanceKeepsStateInMemory(): Unit = {
    val store = component.sessionStateStore
    assertTrue(String.valueOf(store), store.isInstanceOf[InMemorySessionStateStoreAndMonitoring])
    val (sessionId, other) = (UUID.randomUUID, UUID.randomUUID)
    val ann = owner("Ann")
    store.load(sessionId).asInstanceOf[InternalState].store(ann)
    store.load(other).asInstanceOf[InternalState].store(owner("Bob"))
    assertSame(ann, store.load(sessionId).retrieve(ann.getId).get)
    assertEquals(List(ann.getId), store.load(sessionId).getIds)
    assertEquals(None, store.load(other).retrieve(ann.getId))
    store.load(sessionId).asInstanceOf[InternalState].delete(ann.getId)
    assertEquals(Nil, store.load(sessionId).getIds)
    store.delete(other)
    assertEquals(Nil, store.load(other).getIds)
  }

  /**
   * A clustered runtime (mxdb) started by the launcher: a user logs in; in a client call of the
   * user's session an owner is instantiated and RegisterCar (a change action) runs asynchronously,
   * after which the call's state is saved: it stands in System.State, in the statistics, until
   * logout.
   */
  @Test def clusteredMxdbKeepsASessionsStateInTheStateTableUntilLogout(): Unit = {
    val rt = new OwnRuntime(OwnRuntime.basePath(), true, "com.dravivo.core.IsClustered" -> "true")
    try {
      val core = rt.core
      val system = core.createSystemContext
      // The after-startup microflow (create, change, commit) ran.
      assertEquals(1, core.retrieveXPathQuery(system, "//MyFirstModule.Car[Plate = 'START-1']").size)
      rt.ok("create_admin_user", new JSONObject("""{"username":"Clu","password":"Clu-Pa55word!"}"""))
      val session = core.login("Clu", "Clu-Pa55word!")
      def rows = core.retrieveXPathQueryEscaped(system, "//%s[%s='%s']", "System.State", "SessionId", session.getId.toString).asScala
        .map(_.getValue[java.lang.Long](system, "ObjectId").longValue)

      val context = session.createContext(ExecutionType.CLIENT)
      val owner = core.instantiate(context, "MyFirstModule.Owner")
      owner.setValue(context, "Name", "Ann")
      assertEquals("Ann", core.executeAsync[AnyRef](context, "MyFirstModule.RegisterCar", BackgroundJobInfo.NonClientBackgroundJobId, false,
        Map[String, AnyRef]("Plate" -> "CL-1", "Owner" -> owner, "Divisor" -> Long.box(1)).asJava).get.toString.split(" ")(1))
      assertEquals(Seq(owner.getId.toLong), rows)
      assertEquals(1, rt.ok("runtime_statistics").getJSONObject("cache").getInt("total_count"))
      assertEquals(1, rt.ok("cache_statistics").getJSONObject("totals").getInt("MyFirstModule.Owner"))

      core.logout(session)
      assertEquals(Nil, rows)
    } finally rt.shutdown()
  }
}
