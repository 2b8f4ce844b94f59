package com.dravivo.systemwideinterfaces.core

import java.lang.ref.WeakReference
import java.util.UUID

import com.dravivo.core.component.MxRuntime
import com.dravivo.core.log.LogManagerConstants
import com.dravivo.systemwideinterfaces.core.IContext.ExecutionType

/**
  * The base trait for an action that can be monitored by the Dravivo Runtime.
  * @tparam R The return type of the action (Void for no return type).
  */
trait IMonitoredAction[R] {

  val monitorContext: IContext
  val monitorActionName: String
  val executionType: IContext.ExecutionType
  /**
   * Created once per instance, so running the same action instance again reuses this id.
   */
  val executionId: String = UUID.randomUUID().toString

  /**
    * Monitors a function by the Dravivo Runtime. Scheduled events return null when an exception is thrown.
    * @param runtime The runtime needed to execute an action.
    * @param execute The function which should be executed.
    * @return The return value (unit for a void function).
    */
  def monitor(runtime: MxRuntime)(execute: () ⇒ R): R = {
    val core = runtime.getMainComponent.core
    // Set on the context before dispatching, so the action and the log lines in the handlers below
    // see this run's id and type.
    monitorContext.setExecutionId(executionId)
    monitorContext.setExecutionType(executionType)
    // A weak reference, so registering the context doesn't keep it reachable.
    val contextRef = new WeakReference[IContext](monitorContext)
    try {
      runtime.addExecutionContext(contextRef)
      runtime.getActionDispatching.handleAction(monitorContext, execute)
    } catch {
      // Errors are logged as critical and rethrown for every execution type, including scheduled
      // events.
      case e: Error ⇒
        core.getLogger(LogManagerConstants.CORE_ACTIONMANAGEMENT).critical(s"Error in execution of monitored action ${this}", e)
        throw e
      case e: Exception ⇒
        //do not log exceptions of client, web service and custom executions here.
        if (executionType != ExecutionType.CLIENT
          && executionType != ExecutionType.WEB_SERVICE
          && executionType != ExecutionType.CUSTOM)
          core.getLogger(LogManagerConstants.CORE_ACTIONMANAGEMENT).error(s"Exception in execution of monitored action ${this}", e)
        executionType match {
          // A failed scheduled event gives null to its caller instead of an exception.
          case ExecutionType.SCHEDULED_EVENT ⇒
            //do not rethrow the exception for scheduled events.
            null.asInstanceOf[R]
          case _ ⇒ throw e
        }
    } finally {
      // Runs after success, rethrow or swallowed exception alike, so the context is always
      // unregistered.
      runtime.getActionDispatching.collectGarbage(monitorContext.getSession.getId)
      runtime.removeExecutionContext(contextRef)
    }
  }

  /**
   * Reads id and type from the context, not from the fields.
   */
  override def toString(): String = {
    s"'$monitorActionName' (execution id: ${monitorContext.getExecutionId}, execution type: ${monitorContext.getExecutionType})"
  }
}
