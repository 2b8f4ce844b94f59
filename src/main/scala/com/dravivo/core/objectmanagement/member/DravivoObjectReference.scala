/*
 * Holds an association member that stores another object's identifier, with optional two-way
 * syncing. Setting a value checks access for non-sudo contexts and the target's type, then stores
 * it. When isBoth is set, the same-named member on the old target is cleared, the new target is
 * detached from any other parent, and its member is pointed back at this object. BothUtil finds
 * target instances in the context state first, then in microflow scope variables. String
 * conversion turns null into "" and back.
 */
package com.dravivo.core.objectmanagement.member

import com.dravivo.core.objectmanagement.DravivoObjectMemberImpl
import com.dravivo.core.objectmanagement.DravivoIdentifier
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.core.UserException
import com.dravivo.logging.ILogNode
import com.dravivo.modules.microflowengine.microflow.Microflow

@SerialVersionUID(-5739912192219647201L)
class DravivoObjectReference(val logger: ILogNode, name: String, val referenceType: String, val isBoth: Boolean) extends DravivoObjectMemberImpl[IDravivoIdentifier](name) {
  require(referenceType != null, "Reference type should not be null.")

  override def setValue(context: IContext, valueToSet: IDravivoIdentifier, performValidation: Boolean): Unit = {
    // Sudo contexts skip the access check; a null value needs no check at all.
    if (valueToSet != null && context.isSudo == false) {
      //test if user has access to an object with the given mxId
      if (getComponent.core.retrieveId(context, valueToSet) == null) {
        logger.debug("Setting the value " + valueToSet + " for reference " + referenceType +  " failed, because the object for " + valueToSet + " could not be found or accessed.")
        throw new UserException(UserException.ExceptionCategory.Custom, "An error occurred while setting the value for type " + referenceType+ ".")
      }
    }
    if (valueToSet != null) {
      // Accepts the id only if its object type is referenceType or a subtype of it.
      require((getComponent.core.isSubClassOf(referenceType, valueToSet.getObjectType)), "Reference '%s' only accepts ids of type '%s' (Id '%s' is not allowed).".format(name, referenceType, valueToSet))
    }

    // Read before super.setValue overwrites it, so the previous target's back reference can still
    // be cleared.
    val oldValue = value
    super.setValue(context, valueToSet, performValidation)

    if (isBoth) {
      if (oldValue != null) {
        setBothValue(context, oldValue, null)
      }

      if (valueToSet != null) {
        // Detaching comes before the back reference is written, so the child ends up pointing only
        // at this object.
        setReferenceOfOldParentToNull(context, valueToSet)
        setBothValue(context, valueToSet, getMxObject().getId)
      }
    }
  }

  /**
   * Stores the id directly, with no access check, type check, validation or back-reference update.
   */
  def setValueFromDeserialization(context: IContext, id: IDravivoIdentifier): Unit = {
    super.setValue(context, id, false)
  }

  /**
   * If no instance of mxId is found, nothing is changed; each instance found is written back to
   * the internal state.
   */
  def setBothValue(context: IContext, mxId: IDravivoIdentifier, refId: IDravivoIdentifier): Unit = {
    BothUtil.getBothObjectInstances(context, mxId)
      .foreach { obj =>
      obj.getMember(context, name).asInstanceOf[DravivoObjectReference].setBothValue(context, refId)
      context.internalState.store(obj)
    }
  }

  // A child can only have one parent over this association, so detach it from its previous parent
  private def setReferenceOfOldParentToNull(context: IContext, refId: IDravivoIdentifier): Unit = {
    val internalState = context.internalState

    internalState.retrieve(refId) match {
      case Some(refObject) =>
        // Read with a sudo clone so user access rules cannot hide the old parent; Option turns a
        // null reference into None.
        val oldParentId = Option(refObject.getMember(context, name).asInstanceOf[DravivoObjectReference].getValue(context.createSudoClone))
        // Skipped when the child already points at this object, so the link just made is not
        // undone.
        oldParentId.filter(_ != getMxObject.getId).foreach { id => internalState.retrieve(id).foreach { obj =>
            obj.getMember(context.createSudoClone, name).asInstanceOf[DravivoObjectReference].setValue(context.createSudoClone, null)
          }}
      case None =>
        def hasChild(parent: IDravivoObject, associationName: String, childId: IDravivoIdentifier): Boolean =
          childId == parent.getValue[IDravivoIdentifier](context, associationName)

        // When the child is not loaded, every loaded object is scanned for one whose same-named
        // member holds refId.
        val mxIds = internalState.getIds
        // Candidates are all ids except this object's whose type is this object's type or a
        // subtype of it.
        val idsOfParentType = mxIds.filter(id => id != getMxObject.getId && getComponent.core.isSubClassOf(getMxObject.getType, id.getObjectType))
        val objectsOfParentType = internalState.retrieve(idsOfParentType)
        val oldParentsWithThisChild = objectsOfParentType.filter(hasChild(_, getName(), refId))
        oldParentsWithThisChild.foreach(_.setValue(context.createSudoClone, getName(), null))
    }
  }

  /**
   * Uses the base setter with a sudo clone, so the overriding setValue's checks and syncing do not
   * run again.
   */
  private def setBothValue(context: IContext, value: IDravivoIdentifier): Unit = {
    super.setValue(context.createSudoClone, value, true)
  }

  override def getValueFromString(s: String): DravivoIdentifier ={
    require(s != null, "DravivoIdentifier string value should not be null.")
    // The empty string gives null, matching the "" that parseValueToString writes for a missing
    // id.
    if (s.isEmpty) null else new DravivoIdentifier(getComponent(), s)
  }

  override def parseValueToString(context: IContext): String = {
    val id = getValue(context)
    // An id whose toLong is 42 is written as "42".
    if (id == null) "" else String.valueOf(id.toLong)
  }

}

object BothUtil {
  import scala.collection.JavaConversions._

  def getBothObjectInstances(context: IContext, mxObjectId: IDravivoIdentifier): Seq[IDravivoObject] = {
    context.state.retrieve(mxObjectId) match {
      // A hit in the context state returns just that object, and the microflow scopes are not
      // searched.
      case Some(obj) if obj != null => List(obj)
      case _ => fetchFromMicroflowScopes(context, mxObjectId)
    }
  }

  /**
   * Searches every microflow on the action stack; an object present in several scopes appears once
   * per match, and no match gives an empty result.
   */
  private def fetchFromMicroflowScopes(context: IContext, mxObjectId: IDravivoIdentifier) = {
    val microflows = context.getActionStack collect { case mf: Microflow => mf }
    val foundObjects = microflows map { microflow =>
      val objs = microflow.getScopeVariables.values map {
        case mxobj: IDravivoObject => if (mxobj.getId == mxObjectId) List(mxobj) else List.empty[IDravivoObject]
        // Inside lists, only Dravivo objects are matched; any other scope value is ignored.
        case mxobjs: List[_] => mxobjs.filter(_.isInstanceOf[IDravivoObject]).map(_.asInstanceOf[IDravivoObject]).filter(_.getId == mxObjectId)
        case _ => List.empty[IDravivoObject]
      }
      objs.flatten
    }
    foundObjects.flatten
  }
}
