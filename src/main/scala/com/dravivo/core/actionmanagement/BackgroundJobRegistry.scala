/*
 * Keeps a persistent record of each trackable background job as a BACKGROUND_JOB object keyed by
 * its asyncId, so a client can later ask how the job ended. register creates the entry when the
 * job starts, and markFinished adds the end time, the success flag and the JSON result.
 * determineStatusOf turns that entry into a JobState and deletes it once the job has finished.
 * clearSession and the pruning scheduled by schedulePruning remove entries that were never read.
 * markFinished and determineStatusOf only find what register stored, so they do nothing, or report
 * Unknown, for jobs that were never registered.
 */
package com.dravivo.core.actionmanagement

import java.util.concurrent.TimeUnit
import java.util.Date

import scala.concurrent.duration._
import scala.collection.JavaConverters._

import com.dravivo.core.component.LocalComponent
import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow
import com.dravivo.connectionbus.ConnectionBusException
import com.dravivo.systemwideinterfaces.core.{IContext, IFeedback, IDravivoObject, UserException}
import com.dravivo.systemwideinterfaces.core.BackgroundJobInfo
import com.dravivo.systemwideinterfaces.core.BackgroundJobInfo.NonClientBackgroundJobId
import com.dravivo.systemwideinterfaces.core.JsonToBackgroundJobResult
import com.dravivo.systemwideinterfaces.SystemModuleConstants

/**
 * Outcome reported to a status query; Unknown covers both untracked ids and entries already read
 * or pruned.
 */
sealed trait JobState
case class Successful(feedbackList: List[IFeedback], datavalidationList: List[DataValidationInfo]) extends JobState
case class DatavalidationError(feedbackList: List[IFeedback], datavalidationList: List[DataValidationInfo]) extends JobState
case class Failed(ue: Option[UserException]) extends JobState
case object Unknown extends JobState
case object Running extends JobState

class BackgroundJobRegistry(component: LocalComponent, actionManager: ActionManager) {

  private val core = component.core

  private val START_TIME_EXPIRATION_DURATION = 7 days

  private val END_TIME_EXPIRATION_DURATION = 1 day

  /**
   * Jobs carrying NonClientBackgroundJobId are never written or looked up; every entry point
   * checks this first.
   */
  private def isTrackable(asyncId: Long): Boolean = asyncId != NonClientBackgroundJobId

  private[actionmanagement] def isTrackable(backgroundJob: BackgroundJobInfo): Boolean = isTrackable(backgroundJob.asyncId)

  private[actionmanagement] def register(backgroundJob: BackgroundJobInfo) = {
    if (isTrackable(backgroundJob)) {
      val context = core.createSystemContext
      val bgJobEntry = core.instantiate(context, SystemModuleConstants.BACKGROUND_JOB)
      bgJobEntry.setValue(context, "JobId", backgroundJob.asyncId)
      bgJobEntry.setValue(context, "StartTime", new Date)
      // The session link is what lets clearSession find this entry by session id.
      bgJobEntry.setValue(context, s"System.BackgroundJob_Session", backgroundJob.jobContext.getSession.getDravivoObject.getId)
      bgJobEntry.setValue(context, s"System.BackgroundJob_XASInstance", xasInstanceId)
      core.commit(context, bgJobEntry)
    }
  }

  private def withEntity[R](backgroundJob: BackgroundJobInfo)(f: => (IContext, IDravivoObject) => R): Option[R] =
    withEntity(backgroundJob.asyncId)(f)

  /**
   * Yields None both for an untrackable id and when no entry matches; if several match, only the
   * first is passed to f.
   */
  private def withEntity[R](asyncId: Long)(f: => (IContext, IDravivoObject) => R): Option[R] = if(!isTrackable(asyncId)) None else {
    val context = core.createSystemContext
    val bgJobEntryOption = core.retrieveXPathQuery(context, s"//${SystemModuleConstants.BACKGROUND_JOB}[JobId ='$asyncId']").asScala.headOption
    bgJobEntryOption.map(bgJobEntry => f(context, bgJobEntry))
  }

  private[actionmanagement] def markFinished(backgroundJob: BackgroundJobInfo, ue: Option[UserException], successful: Boolean): Unit = {
    withEntity(backgroundJob) { (context, bgJobEntry) =>
      bgJobEntry.setValue(context, "EndTime", new Date)
      bgJobEntry.setValue(context, "Successful", successful)
      bgJobEntry.setValue(context, "Result", backgroundJob.toJson(ue))
      core.commit(context, bgJobEntry)
    }
  }

  /**
   * Decides in order: validation errors, then a user exception, then the stored Successful flag.
   * For example, a non-empty validation list gives DatavalidationError even if Successful is true.
   */
  def determineStatusOf(context: IContext, asyncId: Long): JobState = {
    def toJobState(context: IContext, bgJobEntry: IDravivoObject): JobState = {
      val resultAsString = bgJobEntry.getValue(context, "Result").asInstanceOf[String]
      val (feedbackList, dataValidationList, userException) = new JsonToBackgroundJobResult(component).fromJson(context, asyncId, resultAsString)
      if (!dataValidationList.isEmpty)
        DatavalidationError(feedbackList, dataValidationList)
      else if (userException.isDefined)
        Failed(userException)
      else if (bgJobEntry.getValue(context, "Successful").asInstanceOf[Boolean])
        Successful(feedbackList, dataValidationList)
      else
        Failed(None)
    }

    withEntity(asyncId) { (context, bgJobEntry) =>
      // A null EndTime means markFinished has not run yet, so the entry is kept for later queries.
      if (bgJobEntry.getValue(context, "EndTime") == null) {
        Running
      } else {
        val result = toJobState(context, bgJobEntry)
        // Deleting after reading makes the final state readable once; a second query for the same
        // id returns Unknown.
        core.delete(context, bgJobEntry)
        result
      }
    }.getOrElse(Unknown)
  }

  /**
   * Removes the entries of the jobs started in the given session; called when the session is
   * destroyed, as nobody can ask for their status any more.
   */
  def clearSession(sessionId: java.util.UUID): Unit = {
    val context = core.createSystemContext
    core.retrieveXPathQueryEscaped(context,
      s"//${SystemModuleConstants.BACKGROUND_JOB}[System.BackgroundJob_Session/${SystemModuleConstants.SESSION}/${SystemModuleConstants.SESSION_SESSIONID} = '%s']",
      sessionId.toString).asScala.foreach(bgJobEntry => core.delete(context, bgJobEntry))
  }

  /**
   * With the durations above, an entry that ended 25 hours ago, or one started 8 days ago that
   * never finished, is deleted.
   */
  private def deleteExpired() = {
    val oqlRequest = core.createOQLTextGetRequest
    oqlRequest.setQuery("""SELECT *
           FROM System.BackgroundJob
           WHERE
               EndTime < $END_TIME
               or StartTime < $START_TIME""")
    val parameterMap = oqlRequest.createParameterMap
    val now = System.currentTimeMillis
    parameterMap.put("END_TIME", new Date(now - this.END_TIME_EXPIRATION_DURATION.toMillis))
    parameterMap.put("START_TIME", new Date(now - this.START_TIME_EXPIRATION_DURATION.toMillis))
    oqlRequest.setParameters(parameterMap)
    val context = core.createSystemContext

    // map is used only for its side effects; a ConnectionBusException on one row is swallowed so
    // the remaining rows are still deleted.
    core.retrieveOQLDataTable(context, oqlRequest).asScala.map {
      (row: IDataRow) =>
        try {
          core.delete(context, component.schemeManager.getInstance(context, row))
        } catch {
          case _: ConnectionBusException =>
        }
    }
  }

  /**
   * First run after 1 minute, then every 720 minutes (12 hours).
   */
  def schedulePruning(): Unit = actionManager.scheduleAtFixedRate(new CoreAction[Unit](core.createSystemContext) {
    override def execute(): Unit = {
      deleteExpired()
    }
  }, 1, 60 * 12, TimeUnit.MINUTES)

  /**
   * Lazy, so the query runs on the first register; head throws if no XAS instance object matches
   * this server's XASId.
   */
  lazy private val xasInstanceId =
    core.retrieveXPathQuery(core.createSystemContext,
      s"//${SystemModuleConstants.XAS_INSTANCE}[XASId ='${core.getXASId}']"
    ).asScala.head.getId

}
