package com.dravivo.core.actionmanagement

import com.dravivo.testing.OwnRuntime
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * The model's scheduled event (TickEvent, here every second) as the ScheduledEventExecution
 * setting lets it run: each run leaves a System.ScheduledEventInformation record.
 */
class ScheduledEventsTest {
  private val everySecond = "{'Interval': 1, 'IntervalType': 'Second'}"

  /** The runs of TickEvent (changed thus) recorded by a runtime started with these settings, after 2.5 seconds. */
  private def tickRuns(settings: (String, String)*): Seq[(String, String)] = tickRunsOf(everySecond, 0, settings: _*)

  /** As tickRuns, waiting at least until the given moment. */
  private def tickRunsOf(change: String, until: Long, settings: (String, String)*): Seq[(String, String)] = {
    val base = OwnRuntime.basePath()
    OwnRuntime.buildModel(base, s"document('MyFirstModule', 'TickEvent').update($change)")
    val rt = new OwnRuntime(base, true, settings: _*)
    try {
      assertEquals("RUNNING", rt.status)
      Thread.sleep(math.max(2500, until - System.currentTimeMillis))
      val context = rt.core.createSystemContext
      rt.core.retrieveXPathQuery(context, "//System.ScheduledEventInformation").asScala
        .map(i => (i.getValue[String](context, "Name"), String.valueOf(i.getValue[AnyRef](context, "Status"))))
    } finally rt.shutdown()
  }

  @Test def allRunsTheModelsEventsAtTheirInterval(): Unit = {
    val runs = tickRuns("ScheduledEventExecution" -> "ALL")
    assertTrue(runs.toString, runs.count(_ == ("TickEvent", "Completed")) >= 2)
  }

  @Test def specifiedRunsOnlyTheEventsNamedInTheConfiguration(): Unit = {
    assertTrue(tickRuns("ScheduledEventExecution" -> "SPECIFIED", "MyScheduledEvents" -> "MyFirstModule.Other, MyFirstModule.TickEvent")
      .contains(("TickEvent", "Completed")))
    assertEquals(Seq(), tickRuns("ScheduledEventExecution" -> "SPECIFIED", "MyScheduledEvents" -> "MyFirstModule.Other"))
  }

  @Test def noneRunsNoEvent(): Unit =
    assertEquals(Seq(), tickRuns("ScheduledEventExecution" -> "NONE"))

  /** A one-time event (interval 0) runs once at its start, or not at all when its start has passed. */
  @Test def oneTimeEventRunsOnceAtItsStartUnlessItIsPast(): Unit = {
    def at(millis: Long) = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'") {
      setTimeZone(java.util.TimeZone.getTimeZone("UTC"))
    }.format(new java.util.Date(millis))
    val soon = System.currentTimeMillis + 6000
    assertEquals(Seq(("TickEvent", "Completed")),
      tickRunsOf(s"{'Interval': 0, 'StartDateTime': {'$$Date': '${at(soon)}'}}", soon + 1000, "ScheduledEventExecution" -> "ALL"))
    assertEquals(Seq(),
      tickRunsOf(s"{'Interval': 0, 'StartDateTime': {'$$Date': '${at(System.currentTimeMillis - 60000)}'}}", 0, "ScheduledEventExecution" -> "ALL"))
  }
}
