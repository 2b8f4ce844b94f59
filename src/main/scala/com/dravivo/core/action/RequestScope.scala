/*
 * Holds the per-request state of one session: the cached current user, lazily loaded session
 * state, feedback and validation data, and one transaction with nested savepoints driven through
 * the session's connection bus. Mutable fields are read and written under this instance's lock,
 * while the shared maps are concurrent. The first startTransaction opens a transaction id, and
 * each later call pushes a savepoint. Rollback and end pop the newest savepoint if there is one,
 * and only act on the whole transaction once the stack is empty.
 */
package com.dravivo.core.action

import java.util.concurrent.{ConcurrentHashMap, ConcurrentMap}
import java.util.{ArrayList, Collection, Collections, UUID, Map => JMap}

import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.core.session.SystemSession
import com.dravivo.core.state.{InternalState, RequestState, State}
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBus
import com.dravivo.systemwideinterfaces.core.IContext.ExecutionType
import com.dravivo.systemwideinterfaces.core.{IFeedback, IDravivoObject, ISession}

import scala.collection.JavaConverters._
import scala.collection.mutable

/** @param session session this request is made in
  */
private[action] class RequestScope(val session: ISession) {

  private val connectionBus: ConnectionBus = session.getComponent.connectionBus
  /**
   * Top of the stack is the newest savepoint, and its size is the nesting depth beyond the outer
   * transaction.
   */
  private val savepointStack = mutable.Stack[UUID]()
  private var transactionIdOption: Option[UUID] = None

  private var stateOption: Option[InternalState] = None
  private var currentUserObjectOption: Option[IDravivoObject] = None

  // request scope variables
  val requestStartTime: Long = System.currentTimeMillis
  val feedbackList: Collection[IFeedback] = Collections.synchronizedCollection(new ArrayList[IFeedback]())

  val dataValidationInfo: ConcurrentHashMap[Long, DataValidationInfo] = new ConcurrentHashMap[Long, DataValidationInfo]()

  val variablesMap: ConcurrentMap[String, AnyRef] = new ConcurrentHashMap[String, AnyRef]()

  val data: JMap[String, AnyRef] = new ConcurrentHashMap[String, AnyRef]()

  /**
   * The result is cached even when it is null (Some(null) for a SystemSession), so the lookup runs
   * at most once unless updateCurrentUserObject replaces it.
   */
  def getCurrentUserObject: IDravivoObject = synchronized {
    currentUserObjectOption getOrElse {
      val currentUser =
        if (session.isInstanceOf[SystemSession])
          null
        else {
          val core = session.getComponent.core
          val context = session.createContext()
          core.retrieveId(context, session.getUser.getDravivoObject.getId)
        }
      currentUserObjectOption = Some(currentUser)
      currentUser
    }
  }

  /**
   * Replaces the cached user object, for instance after the current user was changed.
   */
  def updateCurrentUserObject(userObject: IDravivoObject): Unit = synchronized {
    currentUserObjectOption = Some(userObject)
  }

  /** @return false when state is not initialized yet */
  def hasState: Boolean = synchronized {
    stateOption.nonEmpty
  }

  def internalState(executionType: ExecutionType): InternalState = synchronized {
    // Lazily loading the state
    stateOption match {
      case Some(s) => s
      case None =>
        val internalState = {
          // When clustered and the execution type does not persist state, a fresh RequestState
          // keyed by the session id is used. Otherwise the stored state is loaded and cast. Once
          // cached, later calls return the same state whatever executionType they pass.
          if (session.getComponent.configuration.isClustered && !executionType.persistState)
            new RequestState(session.getId)
          else
            session.getComponent.sessionStateStore.load(session.getId).asInstanceOf[InternalState]
        }
        stateOption = Some(internalState)

        internalState
    }
  }

  def state(executionType: ExecutionType): State = internalState(executionType)

  def getTransactionId: UUID = synchronized {
    transactionIdOption.orNull
  }

  def isInTransaction: Boolean = synchronized(
    transactionIdOption.nonEmpty
  )

  def startTransaction(): Unit = synchronized {
    transactionIdOption match {
      // Example: three startTransaction calls give one transaction id plus two savepoints. Three
      // endTransaction calls then remove both savepoints before the third commits.
      case Some(transactionId) => pushSavePoint(transactionId, UUID.randomUUID())
      case None => transactionIdOption = Some(UUID.randomUUID())
    }
  }

  def rollbackTransaction(): Unit = synchronized {
    transactionIdOption foreach { transactionId =>
      // A popped savepoint means only that level was rolled back, and the transaction stays open.
      if (!popSavepointForRollback(transactionId)) {
        connectionBus.rollbackTransaction(transactionId)
        transactionIdOption = None
      }
    }
  }

  def endTransaction(): Unit = synchronized {
    transactionIdOption foreach { transactionId =>
      // Committing an inner level only removes its savepoint, so its changes become final only
      // when the outer transaction commits.
      if (!popSavepointForCommit(transactionId)) {
        connectionBus.commitTransaction(transactionId)
        transactionIdOption = None
      }
    }
  }

  private def pushSavePoint(transactionId: UUID, savepointId: UUID) = {
    connectionBus.addSavepoint(transactionId, savepointId)
    savepointStack push savepointId
  }

  private def popSavepointForRollback(transactionId: UUID): Boolean =
    // False on an empty stack tells the caller to act on the whole transaction instead.
    if (savepointStack.isEmpty) false
    else {
      val savePointId = savepointStack.pop()
      connectionBus.rollbackSavepoint(transactionId, savePointId)
      true
    }

  private def popSavepointForCommit(transactionId: UUID): Boolean =
    if (savepointStack.isEmpty) false
    else {
      val savePointId = savepointStack.pop()
      connectionBus.removeSavepoint(transactionId, savePointId)
      true
    }

  def getDataValidationList: Collection[DataValidationInfo] = dataValidationInfo.values()

  def addDataValidation(newDvInfo: DataValidationInfo): Unit = synchronized {
    // With an existing entry for the same guid, the new error fields are merged into it and
    // newDvInfo itself is not stored. The lock keeps this check and put from racing another add.
    Option(dataValidationInfo get newDvInfo.guid) match {
      case Some(dvInfo) =>
        newDvInfo.errorFields.asScala.foreach { case (key, value) => dvInfo.addErrorField(key, value) }
      case None =>
        dataValidationInfo.put(newDvInfo.guid, newDvInfo)
    }
  }

  def isInSameSession(requestScope: RequestScope): Boolean = {
    val otherSession = requestScope.session
    // Comparison uses equals, and two null sessions count as the same session.
    if (session == null) otherSession == null
    else session == otherSession
  }

}
