/*
 * Deletes a list of objects that must all share the first object's type. The steps run in a fixed
 * order. First, if asked, the delete behaviour cascades into separate synchronous delete actions.
 * Then persistable entities are removed from the database through one store request. Next,
 * references to the deleted ids are cleared from objects held in the context's internal state and
 * in microflow scope variables. Last, the objects are dropped from the internal state. An empty
 * list does nothing and still returns true.
 */
package com.dravivo.core.action.user

import java.util.{ArrayList => JaArrayList, List => JaList}

import com.dravivo.core.objectmanagement.DeleteBehaviorUtil
import com.dravivo.core.objectmanagement.member.{DravivoObjectReference, DravivoObjectReferenceSet}
import com.dravivo.core.component.LocalComponent
import com.dravivo.core.log.LogManagerConstants
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.connectionbus.requests.StoreType
import com.dravivo.systemwideinterfaces.core.UserException.ExceptionCategory.{DeletePrevention, Security}
import com.dravivo.systemwideinterfaces.SystemModuleConstants
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IStoreRequest
import com.dravivo.systemwideinterfaces.core._
import org.json.JSONObject

import scala.collection.JavaConverters._

class DeleteAction(_context : IContext, mxObjects: JaList[IDravivoObject], useDeleteBehaviour: Boolean, queryTimeout: Int) extends UserAction[java.lang.Boolean](_context) {

  /**
   * Uses a query timeout of 0 for the store request.
   */
  def this(_context : IContext, mxObjects: JaList[IDravivoObject], useDeleteBehaviour: Boolean) = {
    this(_context, mxObjects, useDeleteBehaviour, 0)
  }

  val component = getComponent
  val connectionBus = component.connectionBus

  require(mxObjects != null ,"mxObjects should not be null")
  /**
   * The type comes from the first object, so for an empty list the check below passes vacuously.
   */
  val entityName: String = if (mxObjects.size > 0) mxObjects.asScala.head.getType else ""
  require(mxObjects.asScala.forall(_.getType == entityName), "mxObjects should all be of type %s".format(entityName))

  metaInfo = new JSONObject().put("type", "DeleteAction")

  def executeAction(): java.lang.Boolean = {

    if (mxObjects.size > 0) {

      if (useDeleteBehaviour)
        mxObjects.asScala.foreach(processDeleteBehaviour)

      val entity = component.core.getMetaObject(entityName)
      val session = getContext.getSession
      if (entity.isPersistable)
        this.deleteFromDatabase(session)

      // Cleanup and state removal run even for non-persistable entities, using a sudo clone of the
      // context.
      DeleteAction.deleteIncomingRefsFromState(getContext.createSudoClone, mxObjects.asScala.toList)
      getContext.internalState.delete(mxObjects.asScala.toList.map(_.getId))
    }

    true
  }

  // Runs separate delete actions for every other object that the delete behaviour of mxObject reaches.
  private def processDeleteBehaviour(mxObject : IDravivoObject): Unit = {
    val objectsToDelete: JaList[IDravivoObject] = new JaArrayList[IDravivoObject]
    // The helper fills objectsToDelete, and the result may include mxObject itself, which the loop
    // below skips because this action deletes it.
    new DeleteBehaviorUtil(component).collectObjectsToDelete(getContext, mxObject, new JaArrayList[IDravivoObject], objectsToDelete)

    objectsToDelete.asScala.foreach(objectToDelete => {
      if (!objectToDelete.getId.equals(mxObject.getId)) {
        // Each reached object gets its own delete actions with delete behaviour off, so the
        // cascade is not expanded again from them.
        val deleteActions = component.actionFactory.createDeleteActions(
          getContext,
          List(objectToDelete).asJava,
          false)
        deleteActions.asScala.foreach(x => component.actionManager.executeSync[java.lang.Boolean](x, true))
      }
    })
  }

  private def deleteFromDatabase(session : ISession): Unit = {
    // All objects go into this single request, which is sent only after every check has passed.
    val req: IStoreRequest = connectionBus.createStoreRequest(StoreType.DELETE)
    req.setQueryTimeout(queryTimeout)

    mxObjects.asScala.foreach { mxObject =>

      DeleteAction.validateSecurity(component, getContext, mxObject)

      // A non-system session may not delete its own user object, and throwing here aborts the
      // whole request.
      if (component.core.isSubClassOf(SystemModuleConstants.USER, entityName)
        && !session.isSystemSession
        && mxObject.getId.equals(session.getUser.getDravivoObject.getId)) {
        throw new UserException(DeletePrevention, "Deleting yourself is not possible.")
      }

      // Objects still in the INSTANTIATED state are checked but never added to the request.
      if (mxObject.getState != IDravivoObject.ObjectState.INSTANTIATED) {
        req.addObject(mxObject)
      }
    }

    // Files are removed for the same non-instantiated objects before the database request is sent.
    if (component.core.isSubClassOf(SystemModuleConstants.FILE_DOCUMENT, entityName)) {
      mxObjects.asScala
        .filterNot(_.getState == IDravivoObject.ObjectState.INSTANTIATED)
        .foreach(component.fileDocumentProcessor.deleteFile(getContext , _))
    }
    connectionBus.doRequest(getContext, req)
  }

  override def equals(other: scala.Any): Boolean = other match {
    // Equality rests only on entityName, so two actions on the same type compare equal whatever
    // their objects.
    case that: DeleteAction => (that canEqual this) && (that.entityName == entityName)
    case _ => false
  }

  def canEqual(other: scala.Any): Boolean = other.isInstanceOf[DeleteAction]

  override def hashCode(): Int = {
    // The hash depends only on entityName, matching equals.
    41 * (41 + entityName.hashCode)
  }
}

object DeleteAction {

  def validateSecurity(component: LocalComponent, context: IContext, mxObject: IDravivoObject): Unit = {
    // A sudo context skips the rights check; the log records id, type and user, while the thrown
    // message stays generic.
    if (!context.isSudo && !mxObject.hasDeleteRights(context)) {
      val userInfo =
        if (context.getSession.isSystemSession) "system session"
        else "user " + context.getSession.getUser.getName

      val message = "Deleting object %s of type %s by %s failed for security reasons.".format(
        mxObject.getId.toLong, mxObject.getType, userInfo)
      component.core.getLogger(LogManagerConstants.CORE).warn(message)
      throw new UserException(Security, "Deleting object failed for security reasons.")
    }
  }

  /**
    * Removes the association values of any deleted MxObject from any other MxObject in the state or in a microflow scope.
    */
  private[user] def deleteIncomingRefsFromState(context: IContext, deletedObjects: List[IDravivoObject]): Unit = {
    if (deletedObjects.nonEmpty) {
      val deletedIds = deletedObjects.map(_.getId).toSet

      for {
        obj <- objectsInStateOrScope(context).toStream
        member <- obj.getMembers(context).values.asScala
      } {
        member match {
          // A single reference pointing at a deleted id is set to null.
          case ref: DravivoObjectReference if deletedIds contains ref.getValue(context) =>
            ref.setValue(context, null, true)

          case set: DravivoObjectReferenceSet =>
            // A null set value is treated as empty.
            val refs: Set[IDravivoIdentifier] = Option(set.getValue(context))
              .getOrElse(List.empty[IDravivoIdentifier].asJava)
              .asScala
              .toSet
            val remainingRefs = refs -- deletedIds

            // Example: refs {1,2,3} with deleted {2} gives {1,3}, so the sizes differ and the set
            // is written; when nothing matches, no write happens.
            if (remainingRefs.size != refs.size) {
              set.setValue(context, remainingRefs, true)
            }

          case _ => // Not a relevant member, don't do anything.
        }
      }
    }
  }

  private def objectsInStateOrScope(context: IContext): List[IDravivoObject] = {
    // Internal state objects come first, then scope objects, and the same object can appear twice.
    context.internalState.retrieve ++ fetchFromMicroflowScopes(context)
  }

  private def fetchFromMicroflowScopes(context: IContext): List[IDravivoObject] = {
    val foundObjects = for {
      // Only Microflow entries on the action stack are searched.
      microflow <- context.getActionStack.asScala.collect { case m: Microflow => m }
      objs <- microflow.getScopeVariables.values.asScala.collect {
        case mxObject: IDravivoObject => List(mxObject)
        // Only Scala lists are unpacked, and only their IDravivoObject elements are kept. Other
        // scope values are ignored.
        case multiples: List[_] => multiples collect { case mxObject: IDravivoObject => mxObject }
      }
      obj <- objs
    } yield obj

    foundObjects.toList
  }

}
