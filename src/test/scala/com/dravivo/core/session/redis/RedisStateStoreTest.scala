/*
 * Starts a private redis-server, boots a clustered runtime pointed at it, and checks that the
 * session state store keeps objects apart per session id, rewrites changed ones, drops deleted
 * ones and deletes whole sessions. redisServer must run while the runtime's settings are being
 * built, because its port goes into them. Owners made by owner exist only in an
 * ExternalSessionState and reach Redis only through store.save. The monitoring counts are read
 * from the same object as the store, so they follow each save.
 */
package com.dravivo.core.session.redis

import java.net.Socket
import java.util.UUID

import com.dravivo.core.state.ExternalSessionState
import com.dravivo.core.state.internal.redis.Redis2StepMapSessionStateStore
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.testing.OwnRuntime
import org.junit.Assert._
import org.junit.{After, Test}

import scala.collection.JavaConverters._
import scala.util.Try

/**
 * The Redis session state store of a runtime the launcher starts clustered with Implementation
 * redis. The test starts its own redis-server (Debian package redis-server) on a free localhost
 * port, with a password the runtime's configuration gives; without it on the PATH the test fails.
 */
class RedisStateStoreTest {
  /**
   * Every started redis-server process, newest first; stop destroys and waits for each one, even
   * when an assertion failed.
   */
  private var servers = List.empty[Process]
  /**
   * Assigned only inside the test; it stays null if the OwnRuntime constructor throws, which stop
   * checks.
   */
  private var runtime: OwnRuntime = _
  /**
   * A def, because runtime is assigned after the instance is constructed.
   */
  private def core = runtime.core

  @After def stop(): Unit = {
    // The runtime goes down before its Redis server does.
    if (runtime != null) runtime.shutdown()
    // waitFor blocks until each process has exited.
    servers.foreach { p => p.destroy(); p.waitFor() }
  }

  /** Starts redis-server with the given extra arguments; returns its port once it answers. */
  private def redisServer(args: String*): Int = {
    val port = OwnRuntime.freePort()
    // Nothing is kept on disk: an empty --save turns off snapshots and appendonly no turns off the
    // log, so each server starts empty. Caller arguments such as --requirepass come last.
    val cmd = List("redis-server", "--port", port.toString, "--bind", "127.0.0.1", "--save", "", "--appendonly", "no") ++ args
    // Output is discarded, so nothing has to read the process's pipe.
    val p = new ProcessBuilder(cmd.asJava).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    servers ::= p
    val deadline = System.currentTimeMillis + 10000
    // Polls every 50 ms: a connection that is refused gives a Failure and another round.
    while (Try(new Socket("127.0.0.1", port).close()).isFailure) {
      // Stops waiting once the process has died or the 10000 ms deadline has passed.
      assertTrue("redis-server did not start on port " + port, p.isAlive && System.currentTimeMillis < deadline)
      Thread.sleep(50)
    }
    port
  }

  /**
   * The owner is instantiated but not committed; the only place it is kept is the session state.
   */
  private def owner(name: String): IDravivoObject = {
    val ctx = core.createSystemContext
    val o = core.instantiate(ctx, "MyFirstModule.Owner")
    o.setValue(ctx, "Name", name)
    o
  }

  /**
   * get fails the test if retrieve found nothing.
   */
  private def name(o: Option[IDravivoObject]) = o.get.getValue[String](core.createSystemContext, "Name")

  @Test def clusteredRedisSavesLoadsAndDeletesSessionState(): Unit = {
    // The Secret setting must equal the --requirepass value, or the store cannot authenticate.
    runtime = new OwnRuntime(OwnRuntime.basePath(), true, "com.dravivo.core.IsClustered" -> "true",
      "com.dravivo.core.state.Implementation" -> "redis", "com.dravivo.core.state.redis.Host" -> "127.0.0.1",
      "com.dravivo.core.state.redis.Port" -> redisServer("--requirepass", "s3cret").toString,
      "com.dravivo.core.state.redis.Secret" -> "s3cret")
    assertEquals("RUNNING", runtime.status)
    val component = runtime.launcher.getRuntime.getMainComponent
    val store = component.sessionStateStore
    // The store's text is the message, so a failure shows which store was made instead.
    assertTrue(String.valueOf(store), store.isInstanceOf[Redis2StepMapSessionStateStore])
    val monitoring = component.monitoringService
    // Store and monitoring service are one object, so its statistics describe the saved data.
    assertSame(store, monitoring)
    val (sessionId, other) = (UUID.randomUUID, UUID.randomUUID)

    val (ann, bob) = (owner("Ann"), owner("Bob"))
    // A session id never saved loads as an empty state.
    val state = store.load(sessionId).asInstanceOf[ExternalSessionState]
    assertEquals(Nil, state.getIds)
    state.store(ann); state.store(bob)
    store.save(state)
    val otherState = store.load(other).asInstanceOf[ExternalSessionState]
    otherState.store(owner("Cy"))
    store.save(otherState)

    val loaded = store.load(sessionId)
    assertEquals(Set(ann.getId, bob.getId), loaded.getIds.toSet)
    assertEquals("Ann", name(loaded.retrieve(ann.getId)))
    assertEquals(None, store.load(other).retrieve(ann.getId))
    // Ann and Bob in this session give 2; adding Cy from the other session gives the total of 3.
    assertEquals(2L, monitoring.getSessionStatistics(sessionId.toString).totalCount)
    assertEquals(3L, monitoring.calculateStatistics.totalCount)

    // A changed object is rewritten, a deleted one is gone on the next load.
    val changed = store.load(sessionId).asInstanceOf[ExternalSessionState]
    val annAgain = changed.retrieve(ann.getId).get
    annAgain.setValue(core.createSystemContext, "Name", "Ånna 李")
    changed.store(annAgain)
    changed.delete(bob.getId)
    // One save writes the renamed Ann and removes Bob, so the count drops from 2 to 1.
    store.save(changed)
    val reloaded = store.load(sessionId)
    assertEquals(List(ann.getId), reloaded.getIds)
    assertEquals("Ånna 李", name(reloaded.retrieve(ann.getId)))
    assertEquals(1L, monitoring.getSessionStatistics(sessionId.toString).totalCount)

    // Deleting one session removes its statistics entry but leaves the other session's single
    // object.
    store.delete(sessionId)
    assertEquals(Nil, store.load(sessionId).getIds)
    assertFalse(monitoring.getSessionStatistics.contains(sessionId.toString))
    assertEquals(1, store.load(other).getIds.size)
  }
}
