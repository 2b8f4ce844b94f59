/*
 * Keeps objects keyed by identifier behind one interface, in three variants. InMemorySessionState
 * forwards every call to a shared container scoped by its sessionId. RequestState holds objects in
 * its own concurrent map. ExternalSessionState leaves an initial map untouched and records stores
 * and deletions as an overlay that reads consult first, then reports the net changes.
 */
package com.dravivo.core.state

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import com.dravivo.core.cache.InMemoryMxObjectContainer
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}

import scala.collection.JavaConverters._

trait State {
  def retrieve(id: IDravivoIdentifier): Option[IDravivoObject]
  def getIds: List[IDravivoIdentifier]
}

trait InternalState extends State {
  val sessionId: UUID

  def retrieve(ids: List[IDravivoIdentifier]): List[IDravivoObject]
  def retrieve: List[IDravivoObject]

  def delete(id: IDravivoIdentifier): Unit
  /**
   * Each overload funnels into the single-id delete, so an implementation only needs to override
   * that one.
   */
  def delete(ids: List[IDravivoIdentifier]): Unit = ids.foreach(id => delete(id))
  def delete(ids: IDravivoIdentifier*): Unit = this.delete(ids.toList)

  def store(obj: IDravivoObject): Unit
}

//In Memory Container
class InMemorySessionState(override val sessionId: UUID, val container: InMemoryMxObjectContainer) extends InternalState {

  override def store(obj: IDravivoObject): Unit = container.store(sessionId, obj)

  override def delete(id: IDravivoIdentifier): Unit = container.remove(sessionId, id)

  override def retrieve(id: IDravivoIdentifier): Option[IDravivoObject] = {
    // Option turns a null from fetch into None.
    Option(container.fetch(sessionId, id))
  }

  override def retrieve(ids: List[IDravivoIdentifier]): List[IDravivoObject] = {
    container.fetchMany(sessionId, ids.asJava).asScala.toList
  }

  override def getIds: List[IDravivoIdentifier] = {
    container.getMxIds(sessionId).asScala.toList
  }

  /**
   * Built from getIds, so it returns objects for whatever ids the container reports for this
   * session.
   */
  override def retrieve: List[IDravivoObject] = retrieve(getIds)
}

class RequestState(override val sessionId: UUID) extends InternalState {
  private val state = new ConcurrentHashMap[IDravivoIdentifier, IDravivoObject]()

  /**
   * Keyed by obj.getId, so storing a second object with the same id replaces the first.
   */
  override def store(obj: IDravivoObject): Unit = state.put(obj.getId, obj)

  override def retrieve(id: IDravivoIdentifier): Option[IDravivoObject] = Option(state.get(id))

  def retrieve: List[IDravivoObject] = state.values.asScala.toList

  /**
   * flatMap drops ids with nothing stored, so the result can be shorter than ids.
   */
  def retrieve(ids: List[IDravivoIdentifier]): List[IDravivoObject] = ids.flatMap(id => retrieve(id))

  def getIds: List[IDravivoIdentifier] = retrieve.map(_.getId)

  override def delete(id: IDravivoIdentifier): Unit = state.remove(id)
}

class ExternalSessionState(val sessionId: UUID, initState: Map[IDravivoIdentifier, IDravivoObject]) extends InternalState {
  /**
   * Some(obj) records a store and None records a deletion; an entry here overrides initState for
   * that id.
   */
  private val stateChanges = new ConcurrentHashMap[IDravivoIdentifier, Option[IDravivoObject]]()

  override def store(obj: IDravivoObject): Unit = stateChanges.put(obj.getId, Some(obj))

  override def retrieve(id: IDravivoIdentifier): Option[IDravivoObject] =
    // A missing key falls back to initState, while a recorded None yields None even if initState
    // has the id.
    Option(stateChanges.get(id)) match {
      case Some(o) => o
      case None    => initState.get(id)
    }

  /**
   * Example: initState {a->A, b->B} with changes {b->None, c->Some(C)} folds to {a->A, c->C}.
   */
  override def retrieve: List[IDravivoObject] = stateChanges.asScala.foldLeft(initState) {
    case (acc, (id, Some(obj))) => acc + (id -> obj)
    case (acc, (id, None))      => acc - id
  }.values.toList

  override def retrieve(ids: List[IDravivoIdentifier]): List[IDravivoObject] = ids.flatMap(id => retrieve(id))

  override def getIds: List[IDravivoIdentifier] = retrieve.map(_.getId)

  /**
   * Stores a tombstone rather than removing the entry, so later reads hide the initState value.
   */
  override def delete(id: IDravivoIdentifier): Unit = stateChanges.put(id, None)

  /**
   * A new id that is stored and then deleted appears in neither list.
   */
  def changes: (List[IDravivoObject], List[IDravivoIdentifier]) = {
    var changes = List.empty[IDravivoObject]
    var deletions = List.empty[IDravivoIdentifier]

    stateChanges.asScala.foreach {
      case (id, Some(o))                         => changes = o :: changes
      case (id, None) if initState.contains(id) => deletions = id :: deletions //Delete only existing objects.
      case _                                     =>
    }

    (changes, deletions)
  }
}
