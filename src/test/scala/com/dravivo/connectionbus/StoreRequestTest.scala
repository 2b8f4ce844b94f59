/*
 * Integration tests for connection-bus store requests and transactions on the started runtime.
 * `store` puts one batch of objects into a single request of a given kind and runs it in the
 * caller's context, and `count` checks results in a fresh system context. The tests cover create,
 * update and delete batches and their rollback, nested transactions that act as savepoints, and
 * the order of new identifiers and auto-numbers. Each test uses its own plate prefix, so counts
 * stay separate from the other tests' rows.
 */
package com.dravivo.connectionbus

import com.dravivo.core.objectmanagement.DravivoIdentifier
import com.dravivo.systemwideinterfaces.connectionbus.requests.StoreType
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.testing.StartedRuntime
import org.junit.Assert._
import org.junit.Test

/** Store requests of the connection bus on the started runtime: batches in a transaction, savepoints, identifiers, auto-numbers. */
class StoreRequestTest {
  private def core = StartedRuntime.core
  private def bus = StartedRuntime.launcher.getRuntime.getMainComponent.connectionBus
  private def system: IContext = core.createSystemContext()
  private def count(prefix: String): Long =
    core.retrieveXPathQueryAggregate(system, s"count(//MyFirstModule.Car[starts-with(Plate, '$prefix')])").longValue
  /**
   * Instantiates a car with the given plate and seats, defaulting to 4, without committing it.
   */
  private def car(ctx: IContext, plate: String, seats: Int = 4): IDravivoObject = {
    val c = core.instantiate(ctx, "MyFirstModule.Car")
    c.setValue(ctx, "Plate", plate)
    c.setValue(ctx, "Seats", Integer.valueOf(seats))
    c
  }
  /**
   * Adds every object to one request of the given kind and runs it in `ctx`, inside whatever
   * transaction that context has open.
   */
  private def store(ctx: IContext, kind: StoreType, objects: Seq[IDravivoObject]): Unit = {
    val request = bus.createStoreRequest(kind)
    objects.foreach(request.addObject)
    bus.doRequest(ctx, request)
  }

  @Test def batchesInOneTransaction(): Unit = {
    val ctx = system
    val cars = Seq("BAT-1", "BAT-2", "BAT-3").map(car(ctx, _))
    ctx.startTransaction()
    store(ctx, StoreType.CREATE, cars)
    ctx.endTransaction()
    assertEquals(3L, count("BAT-"))

    // Changed only in memory; the UPDATE batch below writes both changes.
    cars.head.setValue(ctx, "Seats", Integer.valueOf(8))
    cars(1).setValue(ctx, "Seats", Integer.valueOf(9))
    ctx.startTransaction()
    store(ctx, StoreType.UPDATE, cars.take(2))
    store(ctx, StoreType.DELETE, cars.drop(2))
    ctx.endTransaction()
    assertEquals(2L, count("BAT-"))
    // BAT-3 is deleted, and the remaining seats are 8 + 9 = 17.
    assertEquals(17.0, core.retrieveXPathQueryAggregateDouble(system, "sum(//MyFirstModule.Car[starts-with(Plate, 'BAT-')]/Seats)").doubleValue, 0.0)

    ctx.startTransaction()
    store(ctx, StoreType.DELETE, cars.take(2))
    // Rolling back undoes the whole delete batch.
    ctx.rollbackTransAction()
    assertEquals("a rolled back batch leaves the rows", 2L, count("BAT-"))
  }

  /** A nested startTransaction is a savepoint: rolling it back undoes only the inner changes. */
  @Test def innerRollbackKeepsOuterChanges(): Unit = {
    val ctx = system
    ctx.startTransaction()
    core.commit(ctx, car(ctx, "SAV-OUTER"))
    ctx.startTransaction()
    core.commit(ctx, car(ctx, "SAV-INNER"))
    // Rolls back only to the inner savepoint; SAV-OUTER remains and the outer transaction stays
    // open.
    ctx.rollbackTransAction()
    assertTrue("still in the outer transaction", ctx.isInTransaction)
    ctx.startTransaction()
    core.commit(ctx, car(ctx, "SAV-KEPT"))
    ctx.endTransaction()
    // The second endTransaction closes the outer transaction and commits SAV-OUTER and SAV-KEPT.
    ctx.endTransaction()
    assertFalse(ctx.isInTransaction)
    assertEquals(1L, count("SAV-OUTER"))
    assertEquals(0L, count("SAV-INNER"))
    assertEquals(1L, count("SAV-KEPT"))

    ctx.startTransaction()
    core.commit(ctx, car(ctx, "SAV-GONE"))
    // With no outer transaction, the rollback drops everything done since startTransaction.
    ctx.rollbackTransAction()
    assertEquals(0L, count("SAV-GONE"))
  }

  @Test def newIdentifiersAndAutoNumbers(): Unit = {
    val ctx = system
    val a = core.instantiate(ctx, "MyFirstModule.Car")
    // The entity id is taken from a fresh car's identifier so new identifiers can be asked for on
    // the same entity.
    val entity = a.getId.asInstanceOf[DravivoIdentifier].getEntityId
    val next = (1 to 3).map(_ => bus.newIdentifier(entity))
    // Sorting and removing duplicates give the same sequence only if the three ids are distinct
    // and come back in increasing order.
    assertEquals("distinct and increasing", next.sorted, next.distinct)
    // The top 16 bits of each id hold the entity id, and each id is greater than the car's own
    // identifier.
    assertTrue(next.forall(id => (id >>> 48) == entity && id > a.getId.toLong))
    assertEquals("MyFirstModule.Car", core.createDravivoIdentifier(next.head).getObjectType)

    val numbers = Seq("AUTO-1", "AUTO-2", "AUTO-3").map(p => core.commit(ctx, car(ctx, p)))
      .map(c => core.retrieveId(system, c.getId).getValue[java.lang.Long](system, "Number").longValue)
    assertEquals(numbers.sorted, numbers.distinct)
    // Three cars committed in a row get numbers n, n + 1 and n + 2.
    assertEquals(numbers.head + 2, numbers.last)
  }
}
