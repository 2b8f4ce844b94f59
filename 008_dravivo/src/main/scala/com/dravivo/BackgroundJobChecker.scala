/*
 * Periodically runnable system action that scans every session's background jobs and discards the
 * ones that have finished and were not started on behalf of a client. For each job it removes, it
 * also asks action dispatching to collect garbage for that job's session. The check runs through
 * execute, which returns runJobChecker's result.
 */
package com.dravivo

import com.dravivo.core.actionmanagement.{ActionManager, CoreAction}
import com.dravivo.core.component.LocalComponent
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.BackgroundJob
import org.json.JSONObject

import scala.collection.JavaConversions._

class BackgroundJobChecker(component : LocalComponent) extends CoreAction[Boolean](component.core.createSystemContext()) {
  private val actionManager: ActionManager = component.actionManager()
  private val logger: ILogNode = component.core().getLogger(CacheLoggerNames.backgroundJobChecker)

  def getActionManager: ActionManager = actionManager
  def getLogger: ILogNode = logger

  /**
   * Returns true in every case; finished client-started jobs and unfinished jobs are left in
   * place.
   */
  def runJobChecker(): Boolean = {
    if (getLogger.isTraceEnabled) {
      getLogger.trace("Running background job checker")
    }
    for ((uuid, jobs) <- getActionManager.getBackgroundJobs) {
      // Matches are copied into a separate buffer first, so removal does not change the collection
      // that is being filtered.
      val buffer = jobs.filter(job =>
        job.future.isDone &&
          job.asyncId == BackgroundJob.NON_CLIENT_BACKGROUND_JOB_ID
      )
      if (getLogger.isTraceEnabled)
        getLogger.trace(f"Removing ${buffer.size} finished background jobs")
      buffer foreach {
        job => {
          getActionManager.removeBackgroundJob(uuid, job)
          component.runtime.getActionDispatching.collectGarbage(job.jobContext.getSession.getId)
        }
      }
    }
    true
  }

  // Runs at construction, so every instance is a system action whose metadata type is
  // "BackgroundJobChecker".
  this.setSystemAction(true)
  this.metaInfo = (new JSONObject()).put("type", "BackgroundJobChecker")

  override def execute(): Boolean =
    runJobChecker()
}
