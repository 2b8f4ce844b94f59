package com.dravivo.modules.dbjobs

import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.testing.StartedRuntime
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * Microflows that touch the database, run by name through the started runtime's ICore: the
 * shipped AfterStartup and BCo_Car, and RegisterCar / ScrapCar, which create, commit, retrieve
 * (from the database and over an association), roll back and delete.
 */
class DatabaseMicroflowTest {
  private val core = StartedRuntime.core
  private val context = core.createSystemContext

  private def run(name: String, params: (String, AnyRef)*): AnyRef =
    core.execute[AnyRef](context, "MyFirstModule." + name, new java.util.HashMap[String, AnyRef](params.toMap.asJava))

  private def cars(constraint: String): List[IDravivoObject] =
    core.retrieveXPathQuery(context, "//MyFirstModule.Car" + constraint).asScala.toList

  private def plates(objects: java.util.List[IDravivoObject]): Set[String] = objects.asScala.map(_.getValue[String](context, "Plate")).toSet

  private def owner(name: String): IDravivoObject = {
    val o = core.instantiate(context, "MyFirstModule.Owner")
    o.setValue(context, "Name", name)
    core.commit(context, o)
  }

  private def car(plate: String): IDravivoObject = {
    val c = core.instantiate(context, "MyFirstModule.Car")
    c.setValue(context, "Plate", plate)
    core.commit(context, c)
  }

  private def rootMessage(e: Throwable): String = if (e.getCause == null) e.getMessage else rootMessage(e.getCause)

  @Test def shippedMicroflowsCommittedTheFirstCarAtStartAndCheckCars(): Unit = {
    // AfterStartup (run at start) found no cars, so it created and committed START-1 with autonumber 1.
    val List(first) = cars("[Plate = 'START-1']")
    assertEquals(1L, first.getValue[java.lang.Long](context, "Number").longValue)
    assertEquals(4, first.getValue[Integer](context, "Seats").intValue)
    // Run again it finds cars and creates none.
    assertEquals(true, run("AfterStartup"))
    assertEquals(1, cars("[Plate = 'START-1']").size)
    // BCo_Car, Car's before-commit event, approves a car with seats.
    assertEquals(true, run("BCo_Car", "Car" -> first))
  }

  @Test def registerCarCommitsRetrievesFromTheDatabaseAndOverTheAssociation(): Unit = {
    val ann = owner("Ann")
    val Array(n1, name1) = run("RegisterCar", "Plate" -> "RG-1", "Owner" -> ann, "Divisor" -> Long.box(1)).toString.split(" ")
    val Array(n2, _) = run("RegisterCar", "Plate" -> "RG-2", "Owner" -> ann, "Divisor" -> Long.box(2)).toString.split(" ")
    assertEquals("Ann", name1)
    assertEquals("autonumbers follow each other", n1.toLong + 1, n2.toLong)

    val List(stored) = cars("[Plate = 'RG-1']")
    assertEquals(n1.toLong, stored.getValue[java.lang.Long](context, "Number").longValue)
    // The association read from both ends, and in an XPath constraint.
    assertEquals(List(ann.getId), core.retrieveByPath(context, stored, "MyFirstModule.Car_Owner").asScala.map(_.getId))
    assertEquals(Set("RG-1", "RG-2"), plates(core.retrieveByPath(context, ann, "MyFirstModule.Car_Owner", true)))
    assertEquals(Set("RG-1", "RG-2"), plates(core.retrieveXPathQuery(context,
      "//MyFirstModule.Car[MyFirstModule.Car_Owner/MyFirstModule.Owner/Name = 'Ann']")))
  }

  @Test def anErrorAfterTheCommitRollsTheCommitBack(): Unit = {
    val bob = owner("Bob")
    try { run("RegisterCar", "Plate" -> "RG-0", "Owner" -> bob, "Divisor" -> Long.box(0)); fail() }
    catch { case e: Exception => assertEquals("Division by zero", rootMessage(e)) }
    assertEquals(Nil, cars("[Plate = 'RG-0']"))
    assertEquals(0, core.retrieveByPath(context, bob, "MyFirstModule.Car_Owner", true).size)
    // A commit the validation refuses (Plate is unique) fails the microflow as well.
    try { run("RegisterCar", "Plate" -> "START-1", "Owner" -> bob, "Divisor" -> Long.box(1)); fail() }
    catch { case e: Exception => assertTrue(rootMessage(e), rootMessage(e).contains("member: Plate")) }
    assertEquals(1, cars("[Plate = 'START-1']").size)
  }

  @Test def scrapCarRollsBackAnUncommittedChangeThenDeletesTheCar(): Unit = {
    val scrapped = car("SC-1")
    assertEquals("SC-1", run("ScrapCar", "Car" -> scrapped, "Plate" -> "SC-X"))
    assertEquals(Nil, cars("[Plate = 'SC-1' or Plate = 'SC-X']"))
    assertNull(core.retrieveId(context, scrapped.getId))
  }
}
