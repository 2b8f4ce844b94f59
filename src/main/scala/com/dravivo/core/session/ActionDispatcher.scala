package com.dravivo.core.session

import com.dravivo.core.component.LocalComponent
import akka.actor.{ActorRef, PoisonPill, Status, Props, Actor}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

class ActionDispatcher(sessionRef: SessionPhantomReference, component: LocalComponent) extends Actor {

  /**
   * True between starting a collection and receiving GarbageCollectDone.
   */
  var gcRunning = false
  // Actions that arrive while garbage collection runs wait here until it is done
  val actionQueue = scala.collection.mutable.Queue[(ActorRef, ExecuteAction[_])]()

  def createWorker() = context.actorOf(Props(classOf[Worker], sessionRef, component))

  override def receive = {
    case action: ExecuteAction[Any] =>
      if (gcRunning) {
        actionQueue.enqueue((sender, action))
      } else {
        // Each action gets its own worker, so actions of one session can run at the same time.
        val worker = createWorker
        worker forward action
        // The PoisonPill is queued behind the action, so the worker stops after it replies.
        worker ! PoisonPill
      }

    case query: StartGarbageCollect =>
      val currentExecutionsForSession = component.runtime.getCurrentExecutions(sessionRef.sessionId)
      // Collection starts only while the session runs nothing; otherwise the request is dropped.
      if (currentExecutionsForSession.size == 0) {
        gcRunning = true
        val worker = createWorker
        // Sent with this actor as sender, so GarbageCollectDone or a failure comes back here.
        worker ! query
        worker ! PoisonPill
      }
    
    case GarbageCollectDone =>
      gcRunning = false
      while (actionQueue.nonEmpty) {
        val (originalSender, action) = actionQueue.dequeue
        val worker = createWorker
        // Uses the stored asker as sender, because forward would make this actor the sender.
        worker.tell(action, originalSender)
        worker ! PoisonPill
      }

    case failure: Status.Failure =>
      gcRunning = false
      // The queued actions go back to this actor's mailbox, which the restart keeps, so they run
      // after it with their original askers as senders.
      while (actionQueue.nonEmpty) {
        val (originalSender, action) = actionQueue.dequeue
        self.tell(action, originalSender)
      }
      throw new DravivoRuntimeException("Unexpected dispatcher failure: " + failure.cause.getMessage, failure.cause)

    case unknown => throw new DravivoRuntimeException("Unknown message: %s".format(unknown))
  }
}
