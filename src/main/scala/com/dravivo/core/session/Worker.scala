/*
 * Runs one unit of work for a session and reports the outcome to whoever sent the request. An
 * ExecuteAction runs on this actor's thread, which is first recorded in the context, and its value
 * returns inside ExecuteActionResponse. A StartGarbageCollect answers GarbageCollectDone. Failures
 * are replied as Status.Failure and not thrown.
 */
package com.dravivo.core.session

import com.dravivo.core.component.LocalComponent
import akka.actor.{Status, Actor}
import scala.util.{Failure, Success, Try}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.util.classloading.Runner
import com.dravivo.modules.microflowengine.MicroflowException

class Worker(sessionRef: SessionPhantomReference, component: LocalComponent) extends Actor {
  override def receive = {
    case executeAction: ExecuteAction[Any] =>
      Try(
        new Runner[Any] {
          def execute: Any = {
            executeAction.context.setExecutionThread(Thread.currentThread())
            executeAction.execute()
          }
        }.doRunUsingClassLoaderOf(this.getClass)
      ) match {
        case Success(value) => sender ! ExecuteActionResponse(value)
        // This case comes before the unwrapping one, so a MicroflowException reaches the asker
        // whole.
        case Failure(microflowException: MicroflowException) =>
          sender ! Status.Failure(microflowException)
        // A wrapper with a cause is dropped, so the asker receives the underlying exception, such
        // as an IOException.
        case Failure(dravivoRuntimeException: DravivoRuntimeException) if dravivoRuntimeException.getCause != null =>
          sender ! Status.Failure(dravivoRuntimeException.getCause)
        case Failure(throwable) =>
          sender ! Status.Failure(throwable)
      }
    case startGarbageCollect: StartGarbageCollect =>
      Try(collectGarbage(this.sessionRef)) match {
        case Success(_) => sender ! GarbageCollectDone
        case Failure(e) =>
          sender ! Status.Failure(e)
      }

    case unknown => throw new DravivoRuntimeException("Unknown message: %s".format(unknown))
  }

  def collectGarbage(sessionRef: SessionPhantomReference) {
    GarbageCollector(component, sessionRef).collect()
  }
}
