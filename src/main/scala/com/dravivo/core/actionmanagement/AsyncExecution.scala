/*
 * Runs a core action on a thread pool as a tracked background job. Creating an instance registers
 * the job with the action manager's registry, and execute then submits the task and returns that
 * same FutureTask. The task runs the action, saves session state, records data validation feedback
 * and marks the job finished before it returns or rethrows.
 */
package com.dravivo.core.actionmanagement

import java.util.concurrent.{Callable, FutureTask, Future, ThreadPoolExecutor}

import com.dravivo.core.component.ICore
import com.dravivo.systemwideinterfaces.core.{BackgroundJobInfo, IDravivoObject, UserException}
import com.dravivo.util.Exceptions

import scala.util.{Failure, Success, Try}

private[actionmanagement] class AsyncExecution[R]
(
  core: ICore,
  actionManager: ActionManager,
  threadPool: ThreadPoolExecutor,
  action: CoreAction[R],
  asyncId: Long
) {
  private val futureTask: FutureTask[R] = new FutureTask[R](new AsyncCallableWrapper())
  private val backgroundJobInfo: BackgroundJobInfo = new BackgroundJobInfo(core, futureTask, action.getContext, asyncId)
  private val backgroundJobRegistry: BackgroundJobRegistry = actionManager.getBackgroundJobRegistry
  // This happens during construction, so the job is registered even if execute is never called.
  backgroundJobRegistry.register(backgroundJobInfo)

  def execute(): Future[R] = {
    threadPool.execute(futureTask)
    futureTask
  }

  private class AsyncCallableWrapper extends Callable[R] {
    import collection.JavaConverters._

    @Override
    def call(): R = {
      // The session state save is inside the same Try, so a failed save counts as a failed action
      // and its result is dropped.
      val actionResult: Try[R] = Try {
        val result = action.call()
        action.getContext.getSession.getComponent().sessionStateStore().save(action.getContext.state())
        result
      }

      val userException: Option[UserException] = actionResult match {
        // Option turns a null from the search into None.
        case Failure(t) => Option(Exceptions.findException(t, classOf[UserException]))
        case _ => None
      }

      userException
        .filter(p => p.getCategory == UserException.ExceptionCategory.DataValidation)
        .foreach(ue => {
          backgroundJobInfo.jobContext.addDataValidation(ue.getDataValidationFeedback)
        })

      // This is wrapped in a Try so it runs whatever the action's outcome. Any failure here is
      // combined with the action's outcome below.
      val markFinishedResult: Try[Unit] = Try {
        backgroundJobRegistry.markFinished(backgroundJobInfo, userException, actionResult.isSuccess)
      }

      (actionResult, markFinishedResult) match {
        case (Success(r), Success(_)) =>
          // Results reach the session's client roots only when the registry reports the job as
          // trackable.
          if(backgroundJobRegistry.isTrackable(backgroundJobInfo))
            addResultToClientRoots(r)
          r
        case (Success(_), Failure(t)) => throw t
        case (Failure(t), Success(_)) => throw t
        // When both fail, the action's failure is thrown and the registry's failure is attached to
        // it as suppressed.
        case (Failure(actionFailure), Failure(registryFailure)) =>
          actionFailure.addSuppressed(registryFailure)
          throw actionFailure
      }
    }

    private def addResultToClientRoots(result: R): Unit = {
      // Only IDravivoObject results, alone or in a java.util.List, reach the client roots. Other
      // elements and types are skipped.
      if(result.isInstanceOf[java.util.List[T] forSome { type T }])
        result.asInstanceOf[java.util.List[T] forSome { type T <: Any }].asScala
          .foreach {
            case mxObject: IDravivoObject => backgroundJobInfo.jobContext.getSession.addToClientRoots(mxObject.getId)
            case _ =>
          }
      else if(result.isInstanceOf[IDravivoObject])
        backgroundJobInfo.jobContext.getSession.addToClientRoots(result.asInstanceOf[IDravivoObject].getId)
    }
  }
}
