/*
 * Deletes unreachable objects from one session's in-memory state. collect links the ids of stored
 * objects to the current and original values of their references and reference sets, in both
 * directions. It then walks that graph breadth-first from the session's client and Java-action
 * roots. Stored ids that the walk never reaches are deleted, unless their state is AUTOCOMMITTED.
 * The reference map lives on the instance and is only ever added to, so bindings from earlier
 * collect calls remain.
 */
package com.dravivo.core.session

import scala.collection.mutable
import scala.collection.JavaConverters._
import scala.collection.mutable.MultiMap
import scala.collection.mutable.HashMap
import com.dravivo.core.log.LogManagerConstants
import com.dravivo.core.component.LocalComponent
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import scala.collection.mutable.Queue
import java.util.UUID
import com.dravivo.core.state.InMemorySessionState

class GarbageCollector(component: LocalComponent, sessionRef: SessionPhantomReference) {
  /**
   * The cast ties this collector to the in-memory store implementation, which loads state by
   * session id.
   */
  private val inMemoryStateStore = component.sessionStateStore.asInstanceOf[com.dravivo.core.state.internal.InMemorySessionStateStoreAndMonitoring]
  private val context = component.core.createSystemContext()
  private val sessionId: UUID = sessionRef.sessionId

  // relationship between object ids (bidirectional), based on the actual references that exist between objects
  private val referenceValuesById = new HashMap[IDravivoIdentifier, mutable.Set[IDravivoIdentifier]] with MultiMap[IDravivoIdentifier, IDravivoIdentifier]

  def collect() {
    // skip collection if the session has already been destroyed
    if (!sessionRef.isDestroyed) {
      val inMemoryState = inMemoryStateStore.load(sessionId)
      // ask for ids only
      val ids = inMemoryState.getIds
      collectReferenceValues(inMemoryState, ids)
      val workingQueue = new Queue[IDravivoIdentifier]
      workingQueue ++= sessionRef.clientRoots.asScala.toSet ++ sessionRef.javaActionRoots.asScala.toSet
      val liveData = mutable.Set[IDravivoIdentifier]()
      while (!workingQueue.isEmpty) {
        val id = workingQueue.dequeue()
        val added = liveData.add(id)
        val referencedIds = referenceValuesById.get(id)
        // Only a first visit expands an id's neighbours, which keeps a cycle such as A-B-A from
        // looping forever.
        if (added && referencedIds.isDefined) {
          // Edges run both ways: with root A and links A->B and C->B, the walk reaches B and then
          // C, so C stays alive too.
          referencedIds.get.foreach(referencedId => workingQueue.enqueue(referencedId))
        }
      }

      def isAutoCommitted(id: IDravivoIdentifier) = inMemoryState.retrieve(id).map { x => x.getState == IDravivoObject.ObjectState.AUTOCOMMITTED }.getOrElse(false)
      // Only stored ids can be deleted; ids reached through references but absent from the store
      // are never touched here.
      val idsToRemove = ids.filter(id => !liveData.contains(id) && !isAutoCommitted(id))
      if (component.core.getLogger(LogManagerConstants.CORE).isTraceEnabled) {
        component.core.getLogger(LogManagerConstants.CORE).trace("Garbage collected %s objects for session %s".format(idsToRemove.size, sessionId))
      }

      idsToRemove.foreach(inMemoryState.delete(_))

    }
  }

  private def collectReferenceValues(inMemoryState: InMemorySessionState, ids: List[IDravivoIdentifier]) {

    def getReferenceValues(mxObject: IDravivoObject) = {
      val referenceValues =
        // Original values are included, so an object that was just unlinked still keeps its
        // previous target live.
        mxObject.getReferences(context).asScala.flatMap(ref => Set(ref.getValue(context), ref.getOriginalValue(context)))
      val referenceSetValues =
        mxObject.getReferenceSets(context).asScala.flatMap(refset => refset.getValue(context).asScala.toSet ++ refset.getOriginalValue(context).asScala.toSet)
      (referenceValues ++ referenceSetValues).filter(_ != null)
    }

    inMemoryState.retrieve(ids).foreach { mxObject =>
      getReferenceValues(mxObject).foreach { refId =>
        referenceValuesById.addBinding(mxObject.getId, refId)
        // This reverse binding is what keeps an object that merely points at a live object.
        referenceValuesById.addBinding(refId, mxObject.getId)
      }
    }
  }
}

object GarbageCollector {

  /**
   * Factory, so callers can write GarbageCollector(component, sessionRef).
   */
  def apply(component: LocalComponent, sessionRef: SessionPhantomReference) = new GarbageCollector(component, sessionRef)
}
