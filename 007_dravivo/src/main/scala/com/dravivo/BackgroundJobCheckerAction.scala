/*
 * A system action that clears finished background jobs which no client started. For each one it
 * also asks action dispatching to collect garbage for the job's session. execute just runs
 * checkBackgroundJobs.
 */
package com.dravivo

import collection.JavaConversions._
import com.dravivo.core.actionmanagement.{ActionManager, CoreAction}
import com.dravivo.core.component.LocalComponent
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.BackgroundJob
import org.json.JSONObject

class BackgroundJobCheckerAction(val component: LocalComponent) extends CoreAction[Boolean](component.core.createSystemContext()) {
  private val actionManager: ActionManager = component.actionManager

  setSystemAction(true)

  this.metaInfo = new JSONObject().put("type", "BackgroundJobChecker")

  private val logger: ILogNode = component.core.getLogger(CacheLogKeys.ActionManagerLogName)

  def getActionManager: ActionManager = actionManager

  def getLogger: ILogNode = logger

  def checkBackgroundJobs = {
    if (getLogger.isTraceEnabled) {
      getLogger.trace("Running background job checker")
    }

    // Each entry pairs a UUID with that UUID's job list, read through the Java-to-Scala
    // conversions.
    for ((uuid, list) <- getActionManager.getBackgroundJobs) {
      // only finished jobs that were not started by a client are cleaned up
      val buffer = list.filter(job => job.future.isDone && job.asyncId == BackgroundJob.NON_CLIENT_BACKGROUND_JOB_ID)
      if (getLogger.isTraceEnabled) {
        getLogger.trace("Removing %s finished background jobs".format(buffer.size))
      }
      // Removal walks the filtered copy, not the list held for this UUID, so removing jobs does
      // not change the collection being iterated.
      for (job <- buffer) {
        getActionManager.removeBackgroundJob(uuid, job)
        // Garbage collection runs once per removed job, keyed by the session of that job's
        // context.
        component.runtime.getActionDispatching.collectGarbage(job.jobContext.getSession.getId)
      }
    }
    // The result is true whether or not any job was removed.
    true
  }

  override def execute(): Boolean = checkBackgroundJobs
}
