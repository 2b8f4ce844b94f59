/*
 * Runs microflows and core actions through the action manager of a shared runtime that
 * StartedRuntime starts once; its model holds the MyFirstModule microflows used here. A
 * synchronous call returns the result or throws CoreException. executeAsync returns a future that
 * carries either the result or the failure. A job id other than noJob makes the background job
 * registry keep a System.BackgroundJob entry until its status is read. Scheduling by name records
 * each run as System.ScheduledEventInformation, and scheduled CoreActions are checked through
 * latches. Because the runtime is shared, each test uses its own job ids.
 */
package com.dravivo.core.actionmanagement

import java.util.Date
import java.util.concurrent.{CountDownLatch, ExecutionException, TimeUnit}

import com.dravivo.core.CoreException
import com.dravivo.systemwideinterfaces.core.{BackgroundJobInfo, IContext}
import com.dravivo.testing.StartedRuntime
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * Actions run through the action manager as ICore offers them: synchronously, asynchronously
 * (with and without a tracked background job) and scheduled; plus what start runs through it.
 */
class ActionManagementTest {
  /**
   * core and registry are defs, so they are read from the shared runtime on every use.
   */
  private def core = StartedRuntime.core
  private def registry = StartedRuntime.launcher.getRuntime.getMainComponent.actionManager.getBackgroundJobRegistry
  /**
   * Builds the single named parameter Score for MyFirstModule.Grade, boxed as a Java Long.
   */
  private def score(s: Long) = Map[String, AnyRef]("Score" -> Long.box(s)).asJava
  /**
   * With this id executeAsync keeps no entry in the registry.
   */
  private val noJob = BackgroundJobInfo.NonClientBackgroundJobId

  private def scheduledRuns(context: IContext, name: String): Seq[String] =
    // Reads the Status of every recorded run of the named action, turned into text so that an
    // unset status shows as null.
    core.retrieveXPathQuery(context, s"//System.ScheduledEventInformation[Name = '$name']").asScala
      .map(i => String.valueOf(i.getValue[AnyRef](context, "Status")))

  @Test def afterStartupMicroflowRanAtStart(): Unit = {
    val context = core.createSystemContext
    assertEquals(Seq("START-1"), core.retrieveXPathQuery(context, "//MyFirstModule.Car[Plate = 'START-1']").asScala.map(_.getValue[String](context, "Plate")))
  }

  @Test def checkHealthRunsTheModelsHealthMicroflow(): Unit =
    // The whole answer is compared, so result 0 and the healthy feedback must match exactly.
    assertEquals("""{"result":0,"feedback":{"health":"healthy"}}""", StartedRuntime.admin("check_health").toString)

  @Test def executesSynchronouslyByNameWithObjectsOrNamedParameters(): Unit = {
    val context = core.createSystemContext
    // A score of 95 grades as excellent.
    assertEquals("excellent", core.execute[String](context, "MyFirstModule.Grade", score(95)))
    // Objects are matched to the microflow's parameters by their entity.
    val car = core.instantiate(context, "MyFirstModule.Car")
    car.setValue(context, "Seats", Int.box(2))
    assertEquals(true, core.execute[AnyRef](context, "MyFirstModule.BCo_Car", car))
    try {
      // Executing a microflow name that does not exist raises CoreException.
      core.execute[AnyRef](context, "MyFirstModule.Nope", car); fail()
    } catch {
      case _: CoreException =>
    }
  }

  @Test def executesAsynchronouslyWithTheOutcomeInTheFuture(): Unit = {
    val context = core.createSystemContext
    // A score of 50 grades as pass; the future is awaited for up to ten seconds.
    assertEquals("pass", core.executeAsync[String](context, "MyFirstModule.Grade", noJob, false, score(50)).get(10, TimeUnit.SECONDS))
    // A failure is not thrown by executeAsync: it comes out of the future.
    val failing = core.executeAsync[AnyRef](context, "MyFirstModule.Divide", noJob, false, Map[String, AnyRef]("Divisor" -> Long.box(0)).asJava)
    try {
      failing.get(10, TimeUnit.SECONDS); fail()
    } catch {
      // The cause's message names the microflow that failed.
      case e: ExecutionException => assertTrue(e.getCause.getMessage, e.getCause.getMessage.contains("in microflow 'MyFirstModule.Divide'"))
    }
    // An untracked job leaves no System.BackgroundJob entry.
    assertEquals(Unknown, registry.determineStatusOf(context, noJob))
  }

  @Test def backgroundJobOfASessionIsTrackedUntilItsStatusIsRead(): Unit = {
    val system = core.createSystemContext
    val user = core.instantiate(system, "System.User")
    user.setValue(system, "Name", "jobber")
    user.setValue(system, "Password", "Jobber-Pa55word!")
    user.setValue(system, "System.UserRoles", core.retrieveXPathQuery(system, "//System.UserRole[Name = 'User']").asScala.map(_.getId).asJava)
    core.commit(system, user)
    // The tracked jobs below run in this user session's context, while the untracked one above ran
    // in the system context.
    val context = core.initializeSession(core.getUser(system, "jobber"), null).createContext()

    // Job id 41 is tracked, so the registry holds an entry for it after the future completes.
    assertEquals("pass", core.executeAsync[String](context, "MyFirstModule.Grade", 41L, false, score(50)).get(10, TimeUnit.SECONDS))
    // A successful job reads as Successful with two empty lists.
    assertEquals(Successful(Nil, Nil), registry.determineStatusOf(system, 41L))
    // Reading a finished job's status removes its entry.
    assertEquals(Unknown, registry.determineStatusOf(system, 41L))
    assertEquals(0, core.retrieveXPathQuery(system, "//System.BackgroundJob[JobId = 41]").size)

    // Dividing by zero makes job 42 fail.
    val failing = core.executeAsync[AnyRef](context, "MyFirstModule.Divide", 42L, false, Map[String, AnyRef]("Divisor" -> Long.box(0)).asJava)
    // The failure is swallowed here; only the registry status is checked.
    try failing.get(10, TimeUnit.SECONDS) catch { case _: ExecutionException => }
    // A failed job reads as Failed with no detail.
    assertEquals(Failed(None), registry.determineStatusOf(system, 42L))
  }

  /** The start schedules the pruning of the jobs' entries, first run a minute later: one started over seven days ago goes. */
  @Test def backgroundJobEntriesArePrunedAfterTheStart(): Unit = {
    val system = core.createSystemContext
    // Job 71 started 8 × 24 × 3600 × 1000 = 691,200,000 ms ago, past seven days; job 72 starts
    // now, so only 71 should be pruned.
    for ((id, start) <- Seq(71L -> new Date(System.currentTimeMillis - 8 * 24 * 3600 * 1000L), 72L -> new Date)) {
      val entry = core.instantiate(system, "System.BackgroundJob")
      entry.setValue(system, "JobId", Long.box(id))
      entry.setValue(system, "StartTime", start)
      core.commit(system, entry)
    }
    def entries = core.retrieveXPathQuery(system, "//System.BackgroundJob[JobId = 71 or JobId = 72]").asScala.map(_.getValue[AnyRef](system, "JobId"))
    // The first prune runs a minute after start, so the loop polls every half second for up to 90
    // seconds until only one entry is left.
    val deadline = System.currentTimeMillis + 90000
    while (entries.size > 1 && System.currentTimeMillis < deadline) Thread.sleep(500)
    assertEquals(Seq(72L), entries)
  }

  @Test def scheduledByNameRunsAtItsTimeAndRecordsTheOutcome(): Unit = {
    val context = core.createSystemContext
    // Both are due about 200 ms from now, so nothing is recorded yet on the next line.
    core.schedule("MyFirstModule.Tick", new Date(System.currentTimeMillis + 200))
    core.schedule("MyFirstModule.Divide", new Date(System.currentTimeMillis + 200))
    assertEquals(Seq(), scheduledRuns(context, "MyFirstModule.Tick"))
    // 1.2 seconds leaves room for both runs to finish.
    Thread.sleep(1200)
    assertEquals(Seq("Completed"), scheduledRuns(context, "MyFirstModule.Tick"))
    // A scheduled microflow that fails is recorded with status Error.
    assertEquals(Seq("Error"), scheduledRuns(context, "MyFirstModule.Divide"))
    try {
      core.schedule("MyFirstModule.Tick", new Date(System.currentTimeMillis - 1000)); fail()
    } catch {
      case e: IllegalArgumentException => assertEquals("Actions cannot be executed before the current moment", e.getMessage)
    }
  }

  @Test def scheduledActionRunsAfterItsDelayUnlessRemoved(): Unit = {
    val (ran, removed) = (new CountDownLatch(1), new CountDownLatch(1))
    // Each Count counts down its own latch when it runs in a system context.
    class Count(latch: CountDownLatch) extends CoreAction[Unit](core.createSystemContext) {
      override def execute(): Unit = latch.countDown()
    }
    core.schedule(new Count(ran), 100, TimeUnit.MILLISECONDS)
    val future = core.schedule(new Count(removed), 300, TimeUnit.MILLISECONDS)
    // The 300 ms future is removed before it fires; removeScheduledFuture returns true, and the
    // action never runs.
    assertTrue(core.removeScheduledFuture(future))
    assertTrue(ran.await(5, TimeUnit.SECONDS))
    // removed is still at one after the 600 ms wait, which shows the removed action did not run.
    assertFalse(removed.await(600, TimeUnit.MILLISECONDS))
  }
}
