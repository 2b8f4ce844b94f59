/*
 * Drives the profiler actions on a runtime stopped at the database. The actions are registered by
 * hand on the fixture's container, each given the main component's core. start_profiler puts a
 * profiler on that core, and get_profiler_logs and stop_profiler require one to be there. The
 * @After hook stops any profiler still present before shutting down. flushers lists the live
 * MonitorFlusher threads, which lets a test check that a refused second start leaves no extra
 * timer thread behind.
 */
package com.dravivo.core.action.admin

import com.dravivo.core.action.admin.monitoring.{GetProfilingLogsAction, StartProfilingAction, StopProfilingAction}
import org.junit.Assert._
import org.junit.{After, Before, Test}

import scala.collection.JavaConverters._

/**
 * start_profiler, get_profiler_logs and stop_profiler. 002 MxRuntimeImpl registers them in
 * initializeModules, after the database; here they are registered the same way on the main
 * component of a runtime whose start stopped at the database.
 */
class ProfilerActionsTest {
  private val f = new AdminActionFixture

  @Before def start(): Unit = {
    f.startWithoutDatabase()
    val core = f.runtime.getMainComponent.core
    f.container.registerMonitoringAction(new GetProfilingLogsAction(f.runtime, core))
    f.container.registerAdminAction(new StartProfilingAction(f.runtime, core))
    f.container.registerAdminAction(new StopProfilingAction(f.runtime, core))
  }

  @After def shutdown(): Unit = {
    // Stops any profiler a test left running before the runtime is shut down.
    if (f.runtime.getMainComponent.core.getProfiler != null) f.run("stop_profiler")
    f.shutdown()
  }

  /**
   * Matches threads across the whole JVM by name and liveness, so it sees the timer of any
   * profiler.
   */
  private def flushers = Thread.getAllStackTraces.keySet.asScala.filter(t => t.getName == "MonitorFlusher" && t.isAlive)

  @Test def startProfilerWithDefaults(): Unit = {
    val message = f.run("start_profiler").getString("message")
    // With no parameters the message reports the defaults: a 1000 ms minimum duration and a 30
    // minute flush interval.
    assertTrue(message, message.contains("defaulting to 1000ms"))
    assertTrue(message, message.contains("defaulting to 30min"))
    // A profiler that has just started has logged nothing, so the logs answer is an empty object.
    assertEquals("{}", f.run("get_profiler_logs").toString)
  }

  @Test def startProfilerWithParameters(): Unit = {
    // 250 and 5 come back in the message as the threshold in ms and the interval in minutes.
    val message = f.run("start_profiler", """{"minimum_duration_to_log":250,"flush_interval":5}""").getString("message")
    assertTrue(message, message.contains("exceeding 250ms"))
    assertTrue(message, message.contains("every 5 minutes"))
  }

  @Test def stopProfiler(): Unit = {
    f.run("start_profiler")
    assertEquals("Profiling stopped. Relax...", f.run("stop_profiler").getString("message"))
    assertNull(f.runtime.getMainComponent.core.getProfiler)
  }

  @Test def stopProfilerWithoutProfilerIsRefused(): Unit =
    assertEquals("No profiler to stop", f.refused("stop_profiler").getMessage)

  @Test def profilerLogsWithoutProfilerAreRefused(): Unit =
    assertEquals("No M2EEProfiler is running at this moment", f.refused("get_profiler_logs").getMessage)

  @Test def secondStartIsRefusedAndLeavesNoTimerRunning(): Unit = {
    f.run("start_profiler")
    // A snapshot of the timer threads that exist before the refused start.
    val before = flushers
    assertEquals("Could not start profiler", f.refused("start_profiler").getMessage)
    // The refused profiler's flush timer is stopped; its thread ends soon after.
    for (t <- flushers -- before) t.join(5000)
    assertEquals(before, flushers)
  }
}
