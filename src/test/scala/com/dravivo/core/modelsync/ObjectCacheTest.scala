package com.dravivo.core.modelsync

import java.util.UUID

import com.dravivo.testing.StartedRuntime
import org.json.JSONObject
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * The object cache of the sessions on the started runtime (the in-memory session state store's
 * MxObjectCache, LocalComponent.mxObjectCache): what it holds per session, and what cache_statistics
 * reports of it per user and in total.
 */
class ObjectCacheTest {
  private def core = StartedRuntime.core
  private def component = StartedRuntime.launcher.getRuntime.getMainComponent
  private lazy val system = component.createSystemContext

  private def statistics: JSONObject = StartedRuntime.admin("cache_statistics").getJSONObject("feedback")
  private def userTotals: Seq[JSONObject] = {
    val users = statistics.getJSONArray("user_totals")
    (0 until users.length).map(users.getJSONObject)
  }

  /** A logged-in user's session holds its System.Session object, under the user's name, until logout. */
  @Test def aUsersSessionIsReportedUnderTheUsersNameUntilItEnds(): Unit = {
    val name = "cache-" + UUID.randomUUID
    val user = core.instantiate(system, "System.User")
    user.setValue(system, "Name", name)
    core.commit(system, user)
    val session = core.initializeSession(core.getUser(system, name), null)

    val held = userTotals.find(_.getString("user_name") == name).getOrElse(throw new AssertionError(statistics.toString))
    assertEquals(held.toString, 1, held.getInt("total_count"))
    assertEquals(1, held.getJSONObject("amounts_per_type").getInt("System.Session"))
    assertTrue(statistics.getJSONObject("totals").getInt("System.Session") >= 1)

    core.logout(session)
    assertEquals(None, userTotals.find(_.getString("user_name") == name))
  }

  /** Objects are held per session id; a session id without a session is reported as "unknown". */
  @Test def theCacheHoldsObjectsPerSession(): Unit = {
    val cache = component.mxObjectCache
    val (first, second) = (UUID.randomUUID, UUID.randomUUID)
    val Seq(car1, car2) = Seq.fill(2)(core.instantiate(system, "MyFirstModule.Car"))
    val owner = core.instantiate(system, "MyFirstModule.Owner")
    // Sessions of the runtime's own work (the cluster manager's System.Statistics) are reported as
    // "unknown" too, and come and go while the test runs: only the sessions holding this module's
    // objects are compared.
    def unknown = userTotals.filter(_.getString("user_name") == "unknown").map(u => u.getInt("total_count") -> u.getJSONObject("amounts_per_type"))
      .filter(u => Option(JSONObject.getNames(u._2)).toSeq.flatten.forall(_.startsWith("MyFirstModule."))).map { case (count, types) => count -> types.toString }
    // The system session that instantiated the objects holds them until its garbage collection,
    // which runs after the action: wait for it, so that only this test's sessions hold them.
    val deadline = System.currentTimeMillis + 10000
    while (unknown.nonEmpty && System.currentTimeMillis < deadline) Thread.sleep(50)
    val unknownBefore = unknown
    val carsBefore = statistics.getJSONObject("totals").optInt("MyFirstModule.Car")
    cache.store(first, car1); cache.store(first, car2); cache.store(second, owner)

    assertSame(car1, cache.fetch(first, car1.getId))
    assertNull("another session's object", cache.fetch(first, owner.getId))
    assertNull(cache.fetch(second, car1.getId))
    // In the order asked; ids the session holds no object of are left out.
    assertEquals(Seq(car2, car1), cache.fetchMany(first, Seq(car2.getId, owner.getId, car1.getId).asJava).asScala)
    assertEquals(Set(car1.getId, car2.getId), cache.getMxIds(first).asScala.toSet)

    assertEquals((unknownBefore ++ Seq(2 -> """{"MyFirstModule.Car":2}""", 1 -> """{"MyFirstModule.Owner":1}""")).sorted, unknown.sorted)
    assertEquals(carsBefore + 2, statistics.getJSONObject("totals").getInt("MyFirstModule.Car"))
    assertEquals(3, cache.getSessionStatistics.filterKeys(Set(first.toString, second.toString)).values.map(_.totalCount).sum)

    cache.remove(first, car1.getId)
    assertNull(cache.fetch(first, car1.getId))
    assertEquals(Set(car2.getId), cache.getMxIds(first).asScala.toSet)

    cache.removeCache(first)
    assertNull(cache.fetch(first, car2.getId))
    assertTrue(cache.getMxIds(first).isEmpty)
    assertSame("the other session keeps its objects", owner, cache.fetch(second, owner.getId))
    assertEquals((unknownBefore :+ (1 -> """{"MyFirstModule.Owner":1}""")).sorted, unknown.sorted)
    cache.removeCache(second)
    assertEquals(unknownBefore.sorted, unknown.sorted)
  }
}
