/*
 * Actor-backed dispatching where every call becomes a message to the single DispatchSupervisor
 * made with this instance. handleAction blocks its thread on an ask until the reply arrives, while
 * collectGarbage and destroyDispatcher send and return at once.
 */
package com.dravivo.core.session

import java.util.UUID
import com.dravivo.core.component.LocalComponent
import akka.actor.{Props, ActorSystem}
import akka.pattern.ask
import akka.util.Timeout
import scala.concurrent.duration._
import scala.concurrent.Await
import com.dravivo.systemwideinterfaces.core.IContext

class ActionDispatchingActorSystem(component: LocalComponent, system: ActorSystem) extends ActionDispatching {

  /**
   * The fixed actor name allows only one instance per ActorSystem, since a second actorOf with the
   * same name fails.
   */
  val dispatchSupervisor = system.actorOf(Props(classOf[DispatchSupervisor], component), ("dispatchSupervisor"))

  def handleAction[R](context: IContext, execute: () => R): R = {
    require(context != null, "Context should not be null.")

    sendAction(ExecuteAction(context, execute))
  }

  private def sendAction[R](executeAction: ExecuteAction[R]): R = {
    implicit val timeout: Timeout = new Timeout(7 days)
    // A Status.Failure reply fails the future, so Await.result rethrows the Worker's exception on
    // the calling thread.
    val actionResponse = Await.result(dispatchSupervisor ? executeAction, timeout.duration).asInstanceOf[ExecuteActionResponse[R]]
    actionResponse.result
  }

  def collectGarbage(sessionId: UUID) {
    require(sessionId != null, "Session should not be null.")

    dispatchSupervisor ! StartGarbageCollect(sessionId)
  }

  def destroyDispatcher(sessionId: UUID) {
    require(sessionId != null, "Session should not be null.")

    dispatchSupervisor ! DestroyDispatcher(sessionId)
  }
}
