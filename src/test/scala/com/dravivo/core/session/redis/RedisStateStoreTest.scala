package com.dravivo.core.session.redis

import java.net.Socket
import java.util.UUID

import com.dravivo.core.impl.Configuration
import com.dravivo.core.session.SessionUsers._
import com.dravivo.core.state.ExternalSessionState
import com.dravivo.core.state.internal.SessionStateStoreFactory
import com.dravivo.core.state.internal.redis.Redis2StepMapSessionStateStore
import com.dravivo.testing.StartedRuntime
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.testing.OwnRuntime
import org.junit.Assert._
import org.junit.{After, Test}

import scala.collection.JavaConverters._
import scala.util.Try

/**
 * The Redis session state store the configuration selects when clustered. Each test starts its own
 * redis-server (Debian package redis-server) on a free localhost port; without it on the PATH the
 * test fails.
 */
class RedisStateStoreTest {
  private def core = StartedRuntime.core
  private var servers = List.empty[Process]

  @After def stopServers(): Unit = servers.foreach { p => p.destroy(); p.waitFor() }

  /** Starts redis-server with the given extra arguments; returns its port once it answers. */
  private def redisServer(args: String*): Int = {
    val port = OwnRuntime.freePort()
    val cmd = List("redis-server", "--port", port.toString, "--bind", "127.0.0.1", "--save", "", "--appendonly", "no") ++ args
    val p = new ProcessBuilder(cmd.asJava).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    servers ::= p
    val deadline = System.currentTimeMillis + 10000
    while (Try(new Socket("127.0.0.1", port).close()).isFailure) {
      assertTrue("redis-server did not start on port " + port, p.isAlive && System.currentTimeMillis < deadline)
      Thread.sleep(50)
    }
    port
  }

  private def redisStore(port: Int, extra: (String, AnyRef)*) = {
    val config = new Configuration(core.getLogger("Configuration"))
    config.update((Map[String, AnyRef]("com.dravivo.core.IsClustered" -> "true",
      "com.dravivo.core.state.Implementation" -> "redis", "com.dravivo.core.state.redis.Host" -> "127.0.0.1",
      "com.dravivo.core.state.redis.Port" -> port.toString) ++ extra).asJava)
    SessionStateStoreFactory(StartedRuntime.launcher.getRuntime, component, config)
  }

  private def owner(name: String): IDravivoObject = {
    val ctx = core.createSystemContext
    val o = core.instantiate(ctx, "MyFirstModule.Owner")
    o.setValue(ctx, "Name", name)
    o
  }

  private def name(o: Option[IDravivoObject]) = o.get.getValue[String](core.createSystemContext, "Name")

  @Test def clusteredRedisSavesLoadsAndDeletesSessionState(): Unit = {
    val selected = redisStore(redisServer())
    val store = selected.stateStore
    assertTrue(String.valueOf(store), store.isInstanceOf[Redis2StepMapSessionStateStore])
    assertSame(store, selected.monitoring)
    val (sessionId, other) = (UUID.randomUUID, UUID.randomUUID)

    val (ann, bob) = (owner("Ann"), owner("Bob"))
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
    assertEquals(2L, selected.monitoring.getSessionStatistics(sessionId.toString).totalCount)
    assertEquals(3L, selected.monitoring.calculateStatistics.totalCount)

    // A changed object is rewritten, a deleted one is gone on the next load.
    val changed = store.load(sessionId).asInstanceOf[ExternalSessionState]
    val annAgain = changed.retrieve(ann.getId).get
    annAgain.setValue(core.createSystemContext, "Name", "Ånna 李")
    changed.store(annAgain)
    changed.delete(bob.getId)
    store.save(changed)
    val reloaded = store.load(sessionId)
    assertEquals(List(ann.getId), reloaded.getIds)
    assertEquals("Ånna 李", name(reloaded.retrieve(ann.getId)))
    assertEquals(1L, selected.monitoring.getSessionStatistics(sessionId.toString).totalCount)

    store.delete(sessionId)
    assertEquals(Nil, store.load(sessionId).getIds)
    assertFalse(selected.monitoring.getSessionStatistics.contains(sessionId.toString))
    assertEquals(1, store.load(other).getIds.size)
  }

  @Test def secretFromTheConfigurationAuthenticates(): Unit = {
    val port = redisServer("--requirepass", "s3cret")
    val store = redisStore(port, "com.dravivo.core.state.redis.Secret" -> "s3cret").stateStore
    val sessionId = UUID.randomUUID
    val state = store.load(sessionId).asInstanceOf[ExternalSessionState]
    val ann = owner("Ann")
    state.store(ann)
    store.save(state)
    assertEquals(List(ann.getId), store.load(sessionId).getIds)
  }
}
