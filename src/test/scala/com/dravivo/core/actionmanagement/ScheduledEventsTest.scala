package com.dravivo.core.actionmanagement

import com.dravivo.connectionbus.sync.OwnRuntime
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * The model's scheduled event (TickEvent, here every second) as the ScheduledEventExecution
 * setting lets it run: each run leaves a System.ScheduledEventInformation record.
 */
class ScheduledEventsTest {
  /** The runs of TickEvent recorded by a runtime started with these settings, after 2.5 seconds. */
  private def tickRuns(settings: (String, String)*): Seq[(String, String)] = {
    val base = OwnRuntime.basePath()
    OwnRuntime.buildModel(base,
      """[e for e in module('MyFirstModule')['Documents'] if e['Name'] == 'TickEvent'][0].update({'Interval': 1, 'IntervalType': 'Second'})""")
    val rt = new OwnRuntime(base, true, settings: _*)
    try {
      assertEquals("RUNNING", rt.status)
      Thread.sleep(2500)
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
}
