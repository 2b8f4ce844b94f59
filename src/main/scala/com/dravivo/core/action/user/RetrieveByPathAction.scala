/*
 * Retrieves the objects linked to one object through a named association and returns them as a
 * Java list sorted by numeric id. The constructor resolves the association from the path and
 * records whether the object's type fits the parent end, the child end, or both. executeAction
 * uses those flags, the self-reference flag and the association owner to choose a strategy. The
 * same-side strategy reads the association value stored on the object itself. The other-side
 * strategy merges a database XPath query with cached context objects that reference the object,
 * and the cached copies win.
 */
package com.dravivo.core.action.user

import java.{util => ju}

import com.google.common.collect.Lists
import com.dravivo.core.action.{Context, _}
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.AssociationOwner
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject, UserAction}
import scala.collection.JavaConversions._

/**
  * Utility action to support retrieves through associations.
  */
class RetrieveByPathAction(_context: Context, mxObject: IDravivoObject, path: String, entity: Option[String], isSelfReferenceChild: Boolean)
  extends UserAction[ju.List[IDravivoObject]](_context) {

  require(mxObject != null, "mxObject should not be null.")
  require(path != null, "path should not be null.")

  val component = getComponent

  val association = component.core.getMetaAssociation(path)
  // An unknown path fails at construction with IllegalArgumentException.
  require(association != null, "path '%s' does not refer to a valid association".format(path))

  /**
   * Both flags can be true for a self-referencing association, which is what isSelfReferenceChild
   * disambiguates.
   */
  val objectIsAParent = component.core.isSubClassOf(association.getParent.getName, mxObject.getType)
  val objectIsAChild = component.core.isSubClassOf(association.getChild.getName, mxObject.getType)

  def executeAction(): ju.List[IDravivoObject] = {
    // Neither end matching gives an empty result. A parent-only match, or a self-reference not
    // viewed as child, reads the object's own value. A child match reads the object's own value
    // only when the owner is BOTH, otherwise it searches the parents.
    val result = (objectIsAParent, objectIsAChild) match {
      case (false, false) => List()
      case (true, false) => retrieveFromSameSide()
      case (true, true) if !isSelfReferenceChild => retrieveFromSameSide()
      case _ => association.getOwner match {
        case AssociationOwner.BOTH => retrieveFromSameSide()
        case _ => retrieveFromOtherSide()
      }
    }
    // Sorting by numeric id makes the order stable; for example, ids 12 and 3 come back as 3, 12.
    new ju.ArrayList[IDravivoObject](result.sortBy(_.getId.toLong))
  }

  private def retrieveFromSameSide(): List[IDravivoObject] = {
    // When no entity is given, the result type defaults to the opposite end from the one the
    // object matched.
    val resultEntity = entity.getOrElse {
      if (objectIsAParent) association.getChild.getName else association.getParent.getName
    }

    // A single identifier that retrieves nothing is dropped by the null filter; any value other
    // than an identifier or a list yields no objects.
    val referencedObjects = mxObject.getValue[AnyRef](getContext, path) match {
      case id:IDravivoIdentifier => List[IDravivoObject](component.core.retrieveId(getContext, id)).filter(_ != null)
      case list: ju.List[IDravivoIdentifier]@unchecked => component.core.retrieveIdList(getContext, list).toList
      case _ => List.empty[IDravivoObject]
    }

    referencedObjects.filter { mxObj => component.core.isSubClassOf(resultEntity, mxObj.getMetaObject.getName) }
  }

  private def retrieveFromOtherSide(): List[IDravivoObject] = {
    // Objects here reference mxObject, so by default they are of the parent type.
    val resultEntity = entity.getOrElse(association.getParent.getName)

    // retrieve all objects from database
    val retrievedObjects =
      // The query runs only for objects past the INSTANTIATED state with a persistable parent. For
      // entity A, association A_B and id 42 it reads //A[A_B = 42].
      if (mxObject.getState != IDravivoObject.ObjectState.INSTANTIATED && association.getParent.isPersistable) {
        val xPath = "//%s[%s = %s]".format(resultEntity, association.getName, mxObject.getId.toLong)
        component.core.retrieveXPathQuery(getContext, xPath)
      } else Lists.newArrayList[IDravivoObject]()

    // retrieve all objects in the cache, and get the relevant objects (correct type, has a reference to the object 'mxObject')
    val idsOfEntityType = toContext(getContext).internalState.getIds.filter(id => component.core.isSubClassOf(resultEntity, id.getObjectType))
    val objectsOfParentType = toContext(getContext).internalState.retrieve(idsOfEntityType)

    def hasChild(parent: IDravivoObject, associationName: String, childId: IDravivoIdentifier) = {
      parent.getValue[AnyRef](getContext, associationName) match {
        case id: IDravivoIdentifier => id == childId
        case list: ju.List[IDravivoIdentifier]@unchecked => list.contains(childId)
        case _ => false
      }
    }

    val parentsInCache = objectsOfParentType.filter(hasChild(_, association.getName, mxObject.getId))

    // retrieve updated parents
    toContext(getContext).internalState.retrieve(parentsInCache.map(_.getId))

    // Database rows whose id is also cached are dropped, so the cached copy, which may have
    // changed, decides whether the object is included.
    val unchangedRetrievedObjects = retrievedObjects.filterNot(retrievedObj => idsOfEntityType.contains(retrievedObj.getId))
    parentsInCache ++ unchangedRetrievedObjects
  }
}
