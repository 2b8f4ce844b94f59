package com.dravivo.core.session

import java.util.UUID

import com.dravivo.core.impl.Configuration
import com.dravivo.core.session.SessionUsers._
import com.dravivo.core.state.internal.mxdb.{MxDbSessionStateMonitoring, MxDbSessionStateStore}
import com.dravivo.core.state.internal.{InMemorySessionStateStoreAndMonitoring, SessionStateStoreFactory}
import com.dravivo.core.state.{ExternalSessionState, InternalState}
import com.dravivo.testing.StartedRuntime
import com.dravivo.systemwideinterfaces.core.IDravivoObject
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

  private def stateRows(sessionId: UUID): Int =
    core.retrieveXPathQueryEscaped(core.createSystemContext, "//%s[%s='%s']", "System.State", "SessionId", sessionId.toString).size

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

  @Test def clusteredMxdbKeepsStateInTheStateTable(): Unit = {
    val config = new Configuration(core.getLogger("Configuration"))
    config.update(Map[String, AnyRef]("com.dravivo.core.IsClustered" -> "true").asJava)
    assertEquals("mxdb", config.stateStoreImplementation)
    val selected = SessionStateStoreFactory(StartedRuntime.launcher.getRuntime, component, config)
    assertTrue(selected.stateStore.isInstanceOf[MxDbSessionStateStore])
    assertTrue(selected.monitoring.isInstanceOf[MxDbSessionStateMonitoring])
    val store = selected.stateStore
    val sessionId = UUID.randomUUID

    val (ann, bob) = (owner("Ann"), owner("Bob"))
    val state = store.load(sessionId).asInstanceOf[ExternalSessionState]
    assertEquals(Nil, state.getIds)
    state.store(ann); state.store(bob)
    store.save(state)
    assertEquals(2, stateRows(sessionId))
    val loaded = store.load(sessionId)
    assertEquals(Set(ann.getId, bob.getId), loaded.getIds.toSet)
    val ctx = core.createSystemContext
    assertEquals("Ann", loaded.retrieve(ann.getId).get.getValue[String](ctx, "Name"))
    assertEquals(2L, selected.monitoring.getSessionStatistics(sessionId.toString).totalCount)

    // A deletion is written as a Removed row; the object is gone on the next load.
    val changed = store.load(sessionId).asInstanceOf[ExternalSessionState]
    changed.delete(ann.getId)
    store.save(changed)
    assertEquals(3, stateRows(sessionId))
    assertEquals(List(bob.getId), store.load(sessionId).getIds)

    store.delete(sessionId)
    assertEquals(0, stateRows(sessionId))
    assertEquals(Nil, store.load(sessionId).getIds)
  }
}
