/*
 * Runs as a system action that sweeps the action manager's background jobs session by session. For
 * each session it removes every job whose future is done and whose asyncId is the non-client id.
 * For each removed job it then asks action dispatching to collect garbage for the session of that
 * job's own context.
 */
package com.dravivo.core.action.system

import com.dravivo.core.actionmanagement.CoreAction
import com.dravivo.core.component.LocalComponent
import com.dravivo.systemwideinterfaces.core.BackgroundJob
import org.json.JSONObject

import scala.collection.JavaConversions._

class BackgroundJobChecker(component: LocalComponent) extends CoreAction[Boolean](component.core.createSystemContext()) {

  val actionManager = component.actionManager
  setSystemAction(true)
  metaInfo = new JSONObject().put("type", "BackgroundJobChecker")
  val logger = component.core.getLogger(com.dravivo.core.log.LogManagerConstants.CORE)

  override def execute(): Boolean = {
    if (logger.isTraceEnabled) {
      logger.trace("Running background job checker")
    }

    // Client-started jobs are skipped here even when their future is done.
    for ((sessionId, backgroundJobs) <- actionManager.getBackgroundJobs) {
      // only finished jobs that were not started by a client
      val finishedBackgroundJobs = backgroundJobs
      .filter(job => job.future.isDone && job.asyncId == BackgroundJob.NON_CLIENT_BACKGROUND_JOB_ID)
      if (logger.isTraceEnabled) {
        logger.trace("Removing %s finished background jobs".format(finishedBackgroundJobs.size))
      }
      finishedBackgroundJobs
      .foreach(backgroundJob => {
        actionManager.removeBackgroundJob(sessionId, backgroundJob)
        // Garbage collection is keyed by the session of the job's context, not by the sessionId
        // key of the map entry.
        component.runtime.getActionDispatching.collectGarbage(backgroundJob.jobContext.getSession().getId())
      })
    }
    // Returns true on every run, so no failure is reported through the result.
    true;
  }
}
