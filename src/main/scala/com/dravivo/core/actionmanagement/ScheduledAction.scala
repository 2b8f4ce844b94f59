/*
 * Runs scheduled actions as Runnables: run calls execute, which builds a ScheduledRun that gives
 * the action a fresh context from its session and monitors executeScheduledAction under the
 * component runtime. Subclasses supply executeScheduledAction: SystemScheduledAction runs a
 * wrapped CoreAction synchronously through the action manager, while UserScheduledAction runs an
 * action by name and records its progress in a committed scheduled event information object.
 * Validation failures collected in the context are logged as warnings and cleared after a
 * successful run. Exceptions escaping execute are logged by run rather than passed to the calling
 * thread.
 */
package com.dravivo.core.actionmanagement

import java.util.Date

import com.dravivo.core.CoreException
import com.dravivo.core.component.LocalComponent
import com.dravivo.core.log.LogManagerConstants
import com.dravivo.core.session.Session
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.SystemModuleConstants._
import com.dravivo.systemwideinterfaces.core.IContext.ExecutionType
import com.dravivo.systemwideinterfaces.core.{IContext, _}
import com.dravivo.util.timezone.TimeZoneUtil
import org.apache.commons.lang3.StringUtils

import scala.collection.JavaConverters._

abstract class ScheduledAction[R](context: IContext, component: LocalComponent,
                                  name: String, description: String) extends CoreAction[R](context) with Runnable {

  val logger: ILogNode = component.runtime.getLogger(LogManagerConstants.CORE_ACTIONMANAGEMENT)

  /**
   * Catching Throwable keeps a failing action from propagating out of the Runnable into the
   * scheduler thread; the error is only logged under the event name.
   */
  override def run(): Unit = {
    try {
      execute()
    } catch {
      case e:Throwable =>
        logger.error("Error occurred while running scheduled event '" + name +"'", e)
    }
  }

  protected def handleDataValidation(): Unit = {
    for (dvInfo <- getContext.getDataValidationList.asScala) {
      logger.warn(s"Validation failed for object '${dvInfo.guid}' after execution of microflow '$actionName' : ${dvInfo.errorFields}")
    }
    // Clearing after logging stops the same failures being warned about again if this context is
    // reused.
    getContext.getDataValidationList.clear()
  }

  /**
   * Uses the session of the constructor context, so repeated executions share one session but each
   * gets a new context.
   */
  override def execute(): R = {
    (new ScheduledRun(context.getSession(), this)).run()
  }

  class ScheduledRun[R](session: ISession, scheduledAction: ScheduledAction[R],
                        override val executionType: ExecutionType = ExecutionType.SCHEDULED_EVENT)
    extends IMonitoredAction[R]{

    override val monitorActionName: String = scheduledAction.getActionName

    override val monitorContext: IContext = session.createContext(executionType)
    // This must run before monitoring starts, since executeScheduledAction reads getContext and so
    // works in monitorContext, not the original context.
    scheduledAction.setContext(monitorContext)

    def run(): R = {
      // The method is eta-expanded so monitor decides when to invoke it.
      monitor(ScheduledAction.this.component.runtime)(scheduledAction.executeScheduledAction _)
    }
  }

  protected def executeScheduledAction: R
}

/**
  * A system scheduled action is a scheduled action that wraps an existing
  * core action and starts out with that action's context.
  *
  * @param action The action to execute
  */
class SystemScheduledAction[R](action: CoreAction[R])
  extends ScheduledAction[R](action.getContext, action.getComponent,
    action.getClass.getSimpleName,
    "System action") {

  require(action != null)
  // Reports the wrapped action's name instead of the class simple name passed to the constructor.
  actionName = action.getActionName

  metaInfo.put("type", "ScheduledAction")
    .put("action", action.getMetaInfo)

  override def executeScheduledAction: R = {
    val result: R = getComponent.actionManager.executeSync[R](action, true)
    // Runs only when executeSync returns normally, so failed runs leave their validation list
    // uncleared.
    handleDataValidation()
    result
  }
}

/**
  * A user scheduled action is a scheduled action that runs in a scheduled
  * event context. The action is executed by name through
  * core.execute(context, actionName) and its progress is recorded in a
  * scheduled event information object.
  */
class UserScheduledAction[R](component: LocalComponent,
                             name: String,
                             description: String,
                             theActionName: String,
                             timeZone: java.util.TimeZone)
  extends ScheduledAction[R](component.sessionManager.createScheduledEventContext(),
    component, name, description) {

  actionName = theActionName

  // A null or whitespace-only name throws IllegalArgumentException during construction.
  require(!StringUtils.isBlank(actionName), "Action name should not be empty")

  metaInfo.put("type", "ScheduledAction")
    .put("actionName", actionName)

  // With a null time zone the session keeps whatever zone it already had.
  if (timeZone != null) {
    // TODO It's not very clean to modify the session object
    getContext.getSession.asInstanceOf[Session].setTimeZone(
      TimeZoneUtil.getScheduledEventTimeZoneObject(
        getContext, getComponent, timeZone.getID))
  }

  override def executeScheduledAction: R = {
    val scheduledEventInfo = getComponent.core.instantiate(getContext,
      SCHEDULED_EVENT_INFORMATION)

    scheduledEventInfo.setValue(getContext, "Name", name)
    scheduledEventInfo.setValue(getContext, "Description", description)
    scheduledEventInfo.setValue(getContext, "StartTime", new Date())
    scheduledEventInfo.setValue(getContext, "Status", "Running")

    // Committing as Running before execution means a stored record exists while the action runs.
    getComponent.core.commit(getContext, scheduledEventInfo)

    try {
      // The cast is unchecked because R is erased, so a wrong result type fails only where the
      // caller uses it.
      val result = getComponent.core.execute(getContext, actionName).asInstanceOf[R]
      handleDataValidation()
      scheduledEventInfo.setValue(getContext, "Status", "Completed")
      scheduledEventInfo.setValue(getContext, "EndTime", new Date())
      getComponent.core.commit(getContext, scheduledEventInfo)

      result
    } catch {
      // TODO Ideally, also StopExecutionException should not set the
      // scheduledEventInfo object status to error
      case e: Exception =>
        scheduledEventInfo.setValue(getContext, "Status", "Error")
        scheduledEventInfo.setValue(getContext, "EndTime", new Date())
        try {
          // A commit failure here is logged and swallowed so the original exception is still
          // rethrown.
          getComponent.core.commit(getContext, scheduledEventInfo)
        } catch {
          case ce: CoreException =>
            logger.error("Failed to set status of scheduled event '" +
              name + "' to ERROR", ce)
        }
        // Rethrowing lets run log the failure as well.
        throw e;
    }
  }
}
