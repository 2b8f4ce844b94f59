/*
 * Undoes unsaved changes to one object. A persistable object still in the INSTANTIATED state is
 * dropped from the context's internal state, and an AUTOCOMMITTED object is deleted without
 * events; both cases return null. Otherwise each changed member is rolled back and the same object
 * is returned.
 */
package com.dravivo.core.action.user

import com.dravivo.core.objectmanagement.DravivoObjectMember
import com.dravivo.core.objectmanagement.member.DravivoBinary
import com.dravivo.core.objectmanagement.member.DravivoHashString
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.core.UserAction
import scala.collection.JavaConverters._
import com.dravivo.core.component.ICore
import org.json.JSONObject

class RollbackAction(_context: IContext, mxObject: IDravivoObject, core: ICore) extends UserAction[IDravivoObject](_context) {
  
  /**
   * The require runs during construction, so a null object fails with IllegalArgumentException
   * before the action exists.
   */
  val entityName = {
    require(null != mxObject, "MxObject should not be null.")
    mxObject.getType
  }

  metaInfo = new JSONObject().put("type", "RollbackAction")
    
  def executeAction(): IDravivoObject = {
    var entity = mxObject.getMetaObject()
    var sudoContext: IContext = getContext.createSudoClone
    if (entity.isPersistable) {
      // The incoming references are removed before the object leaves internal state, so no other
      // object is left pointing at its id.
      if (mxObject.getState() == IDravivoObject.ObjectState.INSTANTIATED) {
        DeleteAction.deleteIncomingRefsFromState(sudoContext, List(mxObject))
        getContext.internalState.delete(mxObject.getId)
        return null
      }
    }
    if (mxObject.getState() == IDravivoObject.ObjectState.AUTOCOMMITTED) {
      core.deleteWithoutEvents(sudoContext, List(mxObject).asJava, true)
      return null
    }
 
    // Roll back every changed member in the sudo context, except hash strings and binaries.
    for (member <- mxObject.getChangedMembers(sudoContext).asScala) {
      if (!member.isInstanceOf[DravivoHashString] && !member.isInstanceOf[DravivoBinary])
        member.asInstanceOf[DravivoObjectMember[_]].rollback(sudoContext)
    }
    return mxObject
  }

  /**
   * The hash depends only on the entity name, so rollbacks of two objects of the same type get
   * equal hashes.
   */
  override def hashCode(): Int = 41 * (41 + entityName.hashCode)

  def canEqual(other: Any) = other.isInstanceOf[RollbackAction]

}
