/*
 * Holds a background job's future, its context and an async id, and turns the job's outcome into
 * JSON through BackgroundJobResultToJson. The file also defines the JSON key names that serializer
 * uses.
 */
package com.dravivo.systemwideinterfaces.core

import com.dravivo.core.component.ICore
import java.util.concurrent.Future

object BackgroundJobInfo{
  /**
   * Sentinel id that the three-argument constructor assigns when no client follows the job
   * asynchronously.
   */
  val NonClientBackgroundJobId: Long = -1
}

class BackgroundJobInfo(val core: ICore, val future: Future[_], val jobContext: IContext, val asyncId: Long) {

  val logger = core.getLogger("BackgroundJobInfo")

  /**
   * The caller of this constructor is not interested in asynchronous information.
   */
  def this(core: ICore, future: Future[_], jobContext: IContext) {
    this(core, future, jobContext, BackgroundJobInfo.NonClientBackgroundJobId)
  }

  /**
   * Builds a new serializer on each call; ueo adds the user exception message only when it is
   * Some.
   */
  def toJson(ueo: Option[UserException]): String = {
    new BackgroundJobResultToJson(core).toJson(jobContext, ueo)
  }
}

/**
 * FeedbackType and ArgType share the key "type" without clashing, because one is written on a
 * feedback object and the other on each argument entry.
 */
private[core] object FeedbackJSONFields {
  val Instructions: String = "instructions"
  val FeedbackType: String = "type"
  val Target: String = "target"
  val Args: String = "args"
  val ArgName: String = "name"
  val ArgType: String = "type"
  val ArgValue: String = "value"
}

private[core] object DataValidationInfoJSONFields {
  val DataValidation: String = "datavalidation"
  val Guid: String = "guid"
  val ErrorFields: String = "errorFields"
  val Message: String = "message"
  val Name: String = "name"
}

private[core] object UserExceptionJSONFields {
  val UserExc: String = "userexception"
}
