/*
 * Keeps one ActionDispatcher child per session id and routes each message to it. A dispatcher is
 * created on its session's first action and removed on DestroyDispatcher. Messages are forwarded,
 * so replies go straight to the original asker and not back through this actor.
 */
package com.dravivo.core.session

import java.util.UUID
import com.dravivo.core.component.LocalComponent
import akka.actor.{Props, ActorRef, PoisonPill, Actor}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

class DispatchSupervisor(component: LocalComponent) extends Actor {
  private var dispatchersBySession = Map.empty[UUID, ActorRef]

  override def receive = {
    case action: ExecuteAction[Any] =>
      val session = action.context.getSession
      // After a DestroyDispatcher, the next action for that session builds a new dispatcher with a
      // fresh phantom reference.
      val dispatcherForSession = if (dispatchersBySession.contains(session.getId))
        dispatchersBySession(session.getId)
      else {
        val sessionPhantomRef = SessionFactory.createPhantomReference(session, component)
        val dispatcher = context.actorOf(Props(classOf[ActionDispatcher], sessionPhantomRef, component))
        dispatchersBySession += (session.getId -> dispatcher)
        dispatcher
      }
      dispatcherForSession forward action

    case collect: StartGarbageCollect =>
      // A collection or teardown request for a session without a dispatcher is dropped without any
      // reply.
      if (dispatchersBySession.contains(collect.sessionId)) {
        val dispatcher = dispatchersBySession(collect.sessionId)
        dispatcher forward collect
      }

    case destroy: DestroyDispatcher =>
      if (dispatchersBySession.contains(destroy.sessionId)) {
        // The map entry is removed at once, while the child stops only after it reaches the
        // PoisonPill.
        dispatchersBySession(destroy.sessionId) ! PoisonPill
        dispatchersBySession -= destroy.sessionId
      }

    case unknown => throw new DravivoRuntimeException("Unknown message: %s".format(unknown))
  }
}
