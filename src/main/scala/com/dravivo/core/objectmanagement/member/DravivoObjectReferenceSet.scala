/*
 * Holds a many-valued reference member as a Java list of identifiers, mirrored by an immutable
 * Scala set that serves lookups and diffs. Every public write goes through the set-based setValue,
 * which checks that the ids can be retrieved (outside sudo), their types, grantable role names for
 * the user-role member and write access, then updates the added and removed journals before
 * storing. When both sides own the association, each change is also applied to the same-named
 * member of the objects on the other side, which are then stored in the context's internal state.
 * Rollback replays the journals in reverse on those objects, and marking the member UNCHANGED
 * clears the journals.
 */
package com.dravivo.core.objectmanagement.member

import java.util

import com.dravivo.core.component.LocalComponent
import com.dravivo.core.log.LogManagerConstants
import com.dravivo.core.objectmanagement.DravivoIdentifier
import com.dravivo.core.objectmanagement.DravivoObjectMemberImpl
import com.dravivo.core.objectmanagement.SecurityRuntimeException
import com.dravivo.systemwideinterfaces.SystemModuleConstants
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember.MemberState
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember.MemberValueState
import com.dravivo.systemwideinterfaces.core.UserException
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.AssociationOwner

import scala.collection.JavaConverters.asScalaBufferConverter
import scala.collection.JavaConverters.bufferAsJavaListConverter
import scala.collection.JavaConverters.mutableSetAsJavaSetConverter
import scala.collection.JavaConverters.seqAsJavaListConverter
import scala.collection.JavaConverters.setAsJavaSetConverter
import scala.collection.mutable

@SerialVersionUID(-5084932313688836602L)
class DravivoObjectReferenceSet(@transient var component: LocalComponent,
                               @transient var modelReference: IMetaAssociation, val referenceType: String)
  extends DravivoObjectMemberImpl[java.util.List[IDravivoIdentifier]](modelReference.getName) {

  // A null type fails construction with an IllegalArgumentException.
  require(referenceType != null, "Reference type should not be null.")

  value = new util.ArrayList[IDravivoIdentifier]()
  originalValue = new util.ArrayList[IDravivoIdentifier]()

  /**
   * Must stay in step with value; every setter below replaces both.
   */
  private var valueAsSet = Set[IDravivoIdentifier]()
  /**
   * Journals of ids changed since the member was last marked UNCHANGED. With current {A,B} and a
   * new value {B,C}, C joins addedIds and leaves removedIds, while A joins removedIds and leaves
   * addedIds.
   */
  val addedIds = mutable.Set[IDravivoIdentifier]()
  val removedIds = mutable.Set[IDravivoIdentifier]()
  private val isUserRoleRef = modelReference.getName == SystemModuleConstants.USER_ROLES

  def addValue(context: IContext, valueToAdd: IDravivoIdentifier): Unit = {
    // Adding an id that is already present still runs the full validation, access checks and
    // journal updates.
    setValue(context, valueAsSet + valueToAdd, true)
  }

  def removeValue(context: IContext, valueToRemove: IDravivoIdentifier): Unit = {
    setValue(context, valueAsSet - valueToRemove, true)
  }

  def getAddedIds: java.util.Set[IDravivoIdentifier] = addedIds.asJava

  def getRemovedIds: java.util.Set[IDravivoIdentifier] = removedIds.asJava

  override def setInitialValue(value: util.List[IDravivoIdentifier]): Unit = {
    // A null list is taken as empty for both the set and the stored value.
    valueAsSet = Option(value).map(_.asScala.toSet).getOrElse(Set())
    super.setInitialValue(Option(value).getOrElse(new util.ArrayList[IDravivoIdentifier]()))
  }

  override def setOriginalValue(): Unit = {
    // Builds a new list, so originalValue and value are not the same list object.
    originalValue = new util.ArrayList[IDravivoIdentifier](value)
  }

  override def setValue(context: IContext, valueToSet: util.List[IDravivoIdentifier], performValidation: Boolean): Unit = {
    // Duplicate ids in the list collapse into one when converted to a set.
    setValue(context, valueToSet.asScala.toSet, performValidation)
  }

  def setValue(context: IContext, valueToSet: Set[IDravivoIdentifier], performValidation: Boolean): Unit = {
    require(valueToSet != null && valueToSet.forall(_ != null), "Reference values can't be null.")
    if (!context.isSudo) {
      // Compares counts: if three ids are given and only two can be retrieved, the call throws.
      // Sudo contexts skip this check.
      if (getComponent.core.retrieveIdList(context, valueToSet.toList.asJava).size != valueToSet.size) {
        component.core.getLogger(LogManagerConstants.OBJECT_MANAGEMENT)
          .debug(s"Setting the values ${valueToSet.mkString(",")} for reference set $referenceType failed. This is because one or more objects could not be found or accessed.")
        // The user sees only the type, while the ids go to the debug log.
        throw new UserException(UserException.ExceptionCategory.Custom, s"An error occurred while setting the value for type $referenceType.")
      }
    }
    // Unlike the retrieval check, this type check also runs for sudo contexts.
    require(valueToSet.forall(id => getComponent.core.isSubClassOf(referenceType, id.getObjectType)), "Reference values should be of type '%s'".format(referenceType))

    if (!context.isSudo && isUserRoleRef) {
      // Role names are read with a sudo context, as the caller may not be allowed to read them
      def userRoleName(userRoleId: IDravivoIdentifier): String = {
        getComponent.sessionManager.getUserRole(userRoleId)
          .getValue(context.createSudoClone(), SystemModuleConstants.USER_ROLE_NAME).asInstanceOf[String]
      }

      val userRoleNames = valueToSet.map(userRoleId => userRoleName(userRoleId))
      // Every role in the new value must be grantable, including roles that were already set.
      if (!context.getSession.getGrantableRoleNames.containsAll(userRoleNames.asJava)) {
        throw new SecurityRuntimeException("Write access denied for member 'System.UserRoles'.")
      }
    }

    // Runs after all checks and before any state change, so a rejected write leaves the value and
    // journals untouched.
    checkWriteAccess(context)

    addedIds ++= valueToSet -- valueAsSet
    addedIds --= valueAsSet -- valueToSet
    removedIds ++= valueAsSet -- valueToSet
    removedIds --= valueToSet -- valueAsSet

    if (isBoth) {
      val newlyAddedIds = valueToSet -- valueAsSet
      val newlyRemovedIds = valueAsSet -- valueToSet

      // Partially applies the curried setBothValue, giving a function of the other object's id;
      // each object found there gets this object's id added.
      newlyAddedIds.foreach(setBothValue(context, setBothAddedValue(_: DravivoObjectReferenceSet)))

      newlyRemovedIds.foreach(setBothValue(context, setBothRemovedValue(_: DravivoObjectReferenceSet)))
    }

    valueAsSet = valueToSet
    // Hands the stored value over as a new list built from the set, so order follows the set's
    // iteration.
    super.setValue(context, valueToSet.toBuffer.asJava, performValidation)
  }

  private def setBothAddedValue(refSet: DravivoObjectReferenceSet): Unit = {
    refSet.setBothAddedValue(getMxObject.getId)
  }

  private def setBothRemovedValue(refSet: DravivoObjectReferenceSet): Unit = {
    refSet.setBothRemovedValue(getMxObject.getId)
  }

  private def setBothValue(context: IContext, setBothValue: DravivoObjectReferenceSet => Unit)(mxObjectId: IDravivoIdentifier): Unit = {
    val mxObjects = BothUtil.getBothObjectInstances(context, mxObjectId)
    mxObjects.foreach(mxObject => {
      // Expects the opposite object to expose its reference set under this member's name.
      setBothValue(mxObject.getMember(context, getName).asInstanceOf[DravivoObjectReferenceSet])
      context.internalState.store(mxObject)
    })
  }

  /**
   * Skips validation, access checks and other-side updates; only the journals, the set and the
   * value change.
   */
  def setValueFromDeserialization(context: IContext, ids: scala.collection.Set[IDravivoIdentifier]): Unit = {
    addedIds ++= ids -- valueAsSet
    addedIds --= valueAsSet -- ids
    removedIds ++= valueAsSet -- ids
    removedIds --= ids -- valueAsSet
    valueAsSet = ids.toSet
    super.setValue(context, ids.toBuffer.asJava, false)
  }

  override def setState(state: MemberState): Unit = {
    super.setState(state)
    if (state == MemberState.UNCHANGED) {
      addedIds.clear()
      removedIds.clear()
    }
  }

  private def setBothAddedValue(idToAdd: IDravivoIdentifier): Unit = {
    valueAsSet += idToAdd
    value = valueAsSet.toBuffer.asJava
    // Only additions mark the value state SET; removals change the member state alone.
    setMemberValueState(MemberValueState.SET)
    setState(MemberState.CHANGED)
  }

  private def setBothRemovedValue(idToRemove: IDravivoIdentifier): Unit = {
    valueAsSet -= idToRemove
    value = valueAsSet.toBuffer.asJava
    setState(MemberState.CHANGED)
  }

  def isBoth: Boolean = modelReference.getOwner() == AssociationOwner.BOTH

  override def rollback(context: IContext): Unit = {
    if (isBoth) {
      // Undoes the other-side effects: objects that received this id lose it, and those that lost
      // it get it back, before the base rollback.
      addedIds.foreach(setBothValue(context, setBothRemovedValue(_: DravivoObjectReferenceSet)))
      removedIds.foreach(setBothValue(context, setBothAddedValue(_: DravivoObjectReferenceSet)))
    }
    super.rollback(context)
  }

  def contains(id : IDravivoIdentifier): Boolean = valueAsSet.contains(id)

  override def getValueFromString(s: String): util.List[IDravivoIdentifier] = getValueFromStringSet(s).toBuffer.asJava

  def getValueFromStringSet(s: String): Set[IDravivoIdentifier] = {
    // For "1,,null,2", the empty and "null" parts are dropped, giving two identifiers.
    if (s == null || s.isEmpty) Set()
    else s.split(",").filter(guid => !guid.isEmpty && guid != "null").map(guid => new DravivoIdentifier(getComponent, guid)).toSet
  }

  override def parseValueToString(context: IContext): String = getValue(context).asScala.map(_.toLong).mkString(",")

  /**
   * Creates a fresh empty member with the same component, model and type, without copying the
   * values or journals.
   */
  override def clone(): DravivoObjectReferenceSet = new DravivoObjectReferenceSet(component, modelReference, referenceType)

}
