package com.dravivo.core.objects

import java.util.{HashMap => JHashMap}

import com.dravivo.core.Core
import com.dravivo.core.objectmanagement.{DravivoObjectMemberImpl, JsonToMxObject, MxObjectToJson}
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import com.dravivo.testing.StartedRuntime
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * Objects on the started runtime (shipped model, MyFirstModule.Car): create, change, commit, delete
 * and rollback through ICore (which runs them as the user actions) and the Core facade of Java actions.
 */
class ObjectsTest {
  private def core = StartedRuntime.core
  private def system: IContext = core.createSystemContext()

  private def car(ctx: IContext, plate: String, seats: Int = 4): IDravivoObject = {
    val c = core.instantiate(ctx, "MyFirstModule.Car")
    c.setValue(ctx, "Plate", plate)
    c.setValue(ctx, "Seats", Integer.valueOf(seats))
    c
  }

  private def stored(c: IDravivoObject): IDravivoObject = core.retrieveId(system, c.getId)
  private def count(xpath: String): Long = core.retrieveXPathQueryAggregate(system, s"count($xpath)").longValue

  private def fails(what: String)(body: => Any): Unit =
    try { body; fail(what + " should have failed") } catch { case e: AssertionError => throw e; case _: Throwable => }

  @Test def createChangeCommitRetrieveDelete(): Unit = {
    val ctx = system
    val c = core.instantiate(ctx, "MyFirstModule.Car")
    assertTrue(c.isNew)
    assertEquals("default of Seats", 4, c.getValue[Integer](ctx, "Seats").intValue)
    assertEquals("default of Color", "Red", c.getValue[String](ctx, "Color"))
    val changes = new JHashMap[String, String]
    changes.put("Plate", "OBJ-1"); changes.put("Seats", "5"); changes.put("Sold", "true")
    assertTrue(core.change(ctx, c, changes))
    assertEquals(5, c.getValue[Integer](ctx, "Seats").intValue)
    core.commit(ctx, c)
    assertFalse(c.isNew)

    val again = stored(c)
    assertEquals("OBJ-1", again.getValue[String](system, "Plate"))
    assertEquals(5, again.getValue[Integer](system, "Seats").intValue)
    assertEquals(true, again.getValue[java.lang.Boolean](system, "Sold"))

    assertTrue(core.delete(ctx, again))
    assertNull(stored(c))
  }

  /** Member rules refuse the value where it is set; the required rule also holds at commit for a plate never set. */
  @Test def validationRulesOfCar(): Unit = {
    val ctx = system
    val c = car(ctx, "VAL-1", 2)
    for ((member, value, rule) <- Seq(("Plate", "", "required"), ("Plate", "lower case", "regular expression"),
                                      ("Plate", "X" * 21, "max length"), ("Seats", Integer.valueOf(12), "range"),
                                      ("Seats", Integer.valueOf(0), "range")))
      fails(rule)(c.setValue(ctx, member, value))
    assertEquals("refused values are not taken", "VAL-1", c.getValue[String](ctx, "Plate"))
    assertEquals(2, c.getValue[Integer](ctx, "Seats").intValue)
    // the change action checks the same rules and puts the old values back when one fails
    val changes = new JHashMap[String, String]; changes.put("Seats", "12"); changes.put("Mileage", "1000")
    fails("change to 12 seats")(core.change(ctx, c, changes))
    assertEquals(2, c.getValue[Integer](ctx, "Seats").intValue)
    assertEquals(0L, c.getValue[java.lang.Long](ctx, "Mileage").longValue)
    c.setValue(ctx, "Seats", Integer.valueOf(9))
    core.commit(ctx, c)
    assertEquals(9, stored(c).getValue[Integer](system, "Seats").intValue)

    val noPlate = core.instantiate(ctx, "MyFirstModule.Car")
    fails("commit without the required plate")(core.commit(ctx, noPlate))
    assertNull(stored(noPlate))
  }

  @Test def uniquePlateAtCommit(): Unit = {
    core.commit(system, car(system, "UNIQ-1"))
    val second = car(system, "UNIQ-1")
    fails("second car with the same plate")(core.commit(system, second))
    assertEquals(1L, count("//MyFirstModule.Car[Plate='UNIQ-1']"))
    // changing the plate of an existing car to a taken one is refused as well
    val third = core.commit(system, car(system, "UNIQ-2"))
    third.setValue(system, "Plate", "UNIQ-1")
    fails("changed to a taken plate")(core.commit(system, third))
    assertEquals("UNIQ-2", stored(third).getValue[String](system, "Plate"))
  }

  /**
   * BCo_Car returns false when Seats is not above 0 (set here past the member rules, as the program's
   * own no-validation setter does): the commit with events is refused, the one without events stores it.
   */
  @Test def beforeCommitEventRefusesCommit(): Unit = {
    val c = car(system, "BCO-1")
    c.getMember(system, "Seats").asInstanceOf[DravivoObjectMemberImpl[Integer]].setValue(system, Integer.valueOf(0), false)
    fails("BCo_Car returns false")(core.commit(system, c))
    assertNull(stored(c))
    core.commitWithoutEvents(system, c)
    assertEquals(0, stored(c).getValue[Integer](system, "Seats").intValue)
    val d = car(system, "BCO-2", 3)
    core.commit(system, d)
    assertNotNull("BCo_Car returns true", stored(d))
  }

  @Test def rollbackRestoresCommittedValues(): Unit = {
    val ctx = system
    val c = core.commit(ctx, car(ctx, "RB-1", 2))
    c.setValue(ctx, "Seats", Integer.valueOf(7))
    assertTrue(c.isChanged)
    val back = core.rollback(ctx, c)
    assertEquals(2, back.getValue[Integer](ctx, "Seats").intValue)
    assertEquals(2, stored(c).getValue[Integer](system, "Seats").intValue)
  }

  /**
   * CarDocument_Car deletes the documents of a deleted car (DeleteMeAndReferences); Car_Owner keeps the
   * owner (DeleteMeButKeepReferences). Without delete behaviour the document stays.
   */
  @Test def deleteBehaviourOfAssociations(): Unit = {
    val ctx = system
    def document(c: IDravivoObject): IDravivoObject = {
      val doc = core.instantiate(ctx, "MyFirstModule.CarDocument")
      doc.setValue(ctx, "Title", "papers")
      doc.setValue(ctx, "MyFirstModule.CarDocument_Car", c.getId)
      core.commit(ctx, doc)
    }
    val c = core.commit(ctx, car(ctx, "DEL-1"))
    val doc = document(c)
    val owner = core.instantiate(ctx, "MyFirstModule.Owner")
    owner.setValue(ctx, "Name", "Ann")
    core.commit(ctx, owner)
    c.setValue(ctx, "MyFirstModule.Car_Owner", owner.getId)
    core.commit(ctx, c)
    assertEquals(owner.getId, stored(c).getValue[IDravivoIdentifier](system, "MyFirstModule.Car_Owner"))

    assertTrue(core.delete(ctx, c))
    assertNull("the car's document goes with it", stored(doc))
    assertNotNull("the owner stays", stored(owner))

    val kept = core.commit(ctx, car(ctx, "DEL-2"))
    val keptDoc = document(kept)
    assertTrue(core.deleteWithoutEvents(ctx, java.util.Arrays.asList(kept), false))
    assertNull(stored(kept))
    assertNotNull("no delete behaviour asked", stored(keptDoc))
  }

  @Test def coreFacadeCommitsAndDeletes(): Unit = {
    val c = Core.commit(system, car(system, "CORE-1"))
    assertEquals("CORE-1", stored(c).getValue[String](system, "Plate"))
    assertTrue(Core.delete(system, c))
    assertNull(stored(c))
  }

  /** A user's changed, uncommitted roles read back from the object's JSON (the session state's form) hold what was set. */
  @Test def changedReferenceSetReadBackFromItsJson(): Unit = {
    val ctx = system
    def role(name: String) = core.retrieveXPathQuery(ctx, s"//System.UserRole[Name = '$name']").get(0).getId
    val user = core.instantiate(ctx, "System.User")
    user.setValue(ctx, "Name", "json-roles")
    user.setValue(ctx, "System.UserRoles", java.util.Arrays.asList(role("User")))
    core.commit(ctx, user)
    user.setValue(ctx, "System.UserRoles", java.util.Arrays.asList(role("User"), role("Viewer")))
    val back = new JsonToMxObject().toMxObject(new MxObjectToJson().toJson(user, ctx), ctx)
    val roles = back.getMember(ctx, "System.UserRoles").asInstanceOf[DravivoObjectReferenceSet]
    assertTrue(roles.contains(role("Viewer")))
    roles.removeValue(ctx, role("User"))
    assertEquals(List(role("Viewer")), roles.getValue(ctx).asScala.toList)
  }
}
