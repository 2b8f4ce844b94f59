/*
 * Gathers the objects that should be committed along with a given list: starting from its
 * persistable objects, it follows reference and reference-set members, round by round, to reach
 * further objects in the context state that are still INSTANTIATED and persistable. It returns
 * only those reached objects, not the starting ones.
 */
package com.dravivo.core.action.user

import com.dravivo.core.action.Context
import com.dravivo.core.objectmanagement.member.{DravivoObjectReference, DravivoObjectReferenceSet}
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}
import com.dravivo.systemwideinterfaces.core.IDravivoObject.ObjectState.INSTANTIATED

import scala.collection.JavaConverters._

object AutoCommitUtil {

  def determineToBeAutoCommittedObjects(context: Context, objects: List[IDravivoObject]): Set[IDravivoObject] = {

    // Only freshly instantiated, persistable objects in the context state are candidates
    def retrieveFromState(id: IDravivoIdentifier): Option[IDravivoObject] = {
      context.internalState.retrieve(id).filter(obj => obj.getState == INSTANTIATED && obj.getMetaObject.isPersistable)
    }

    def collect(objectsToInvestigate: List[IDravivoObject],
                collectedObjects: Set[IDravivoObject]): Set[IDravivoObject] = {

      def collectAutoCommittingRef(mxId: IDravivoIdentifier): Option[IDravivoObject] = {
        // Option guards against null ids, and skipping already collected objects means a reference
        // cycle ends the recursion.
        Option(mxId).flatMap(id => retrieveFromState(id).filter(refObject => collectedObjects.contains(refObject) == false))
      }

      val sudoContext = context.createSudoClone
      // Streams are used here to avoid loading all objects in memory
      val autoCommittingObjs: List[IDravivoObject] = objectsToInvestigate.toStream
        .flatMap(_.getMembers(sudoContext).values().asScala)
        .flatMap[IDravivoObject, Stream[IDravivoObject]] {
          case reference: DravivoObjectReference =>
            collectAutoCommittingRef(reference.getValue(sudoContext))
          case set: DravivoObjectReferenceSet =>
            set.getValue(sudoContext).asScala.flatMap(mxId => collectAutoCommittingRef(mxId))
          case _ => Nil
        }.toList

      // Each round investigates only the objects newly found in the previous one; for example, if
      // A references B and B references A, round one adds B and round two finds nothing.
      if (autoCommittingObjs.nonEmpty)
        collect(autoCommittingObjs, collectedObjects ++ autoCommittingObjs)
      else
        collectedObjects
    }

    val objectList = objects.filter(_.getMetaObject.isPersistable)
    // Seeding with the start objects keeps them from being collected, and subtracting them drops
    // them from the result.
    collect(objectList, objectList.toSet) -- objectList
  }
}
