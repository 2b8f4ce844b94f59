/*
 * Keeps an in-memory object cache per session using Akka actors. CacheSystem maps each session id
 * to a child Cacher, creates that child on the first Store for the session, and forwards fetch,
 * remove and id-listing requests to it so the cacher replies straight to the original sender. When
 * no cacher exists, reads get an empty response and removals are dropped. RemoveCache stops the
 * cacher and forgets it, and Waiter lets blocking callers await replies with a fixed timeout.
 */
package com.dravivo.core.state.internal

import java.util.UUID
import java.util.concurrent.TimeoutException

import akka.actor.Actor
import akka.actor.ActorRef
import akka.actor.InvalidActorNameException
import akka.actor.Props
import akka.util.Timeout
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.systemwideinterfaces.core.IDravivoObject

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.concurrent.Future
import scala.util.Failure
import scala.util.Success
import scala.util.Try

private[internal] object CacheSystem {
  sealed trait SessionRequest {
    def sessionId: UUID
  }

  case class Store(sessionId: UUID, obj: IDravivoObject) extends SessionRequest

  case class Fetch(sessionId: UUID, id: IDravivoIdentifier) extends SessionRequest

  case class Remove(sessionId: UUID, id: IDravivoIdentifier) extends SessionRequest

  case class FetchMany(sessionId: UUID, ids: Seq[IDravivoIdentifier]) extends SessionRequest

  case class RemoveCache(sessionId: UUID) extends SessionRequest

  case class GetMxIds(sessionId: UUID) extends SessionRequest

  trait SessionResponse

  case class FetchResponse(mxObject: Option[IDravivoObject]) extends SessionResponse

  case class FetchManyResponse(mxObjects: Option[java.util.List[IDravivoObject]]) extends SessionResponse

  case class GetMxIdsResponse(mxIds: Option[java.util.List[IDravivoIdentifier]]) extends SessionResponse

  case class GetCacheStatistics(cachers: Map[UUID, ActorRef])

  case class GetSessionCacheStatistics(cachers: Map[UUID, ActorRef])

}

private[internal] class CacheSystem(logger: ILogNode) extends Actor {

  import CacheSystem._

  /**
   * Changed only while handling messages, so the actor's one-message-at-a-time processing keeps it
   * consistent; an entry is dropped at RemoveCache before the child has actually stopped.
   */
  var cachersBySession: Map[UUID, ActorRef] = Map.empty

  val statisticsCalculator: ActorRef = context.actorOf(Props(classOf[StatisticsCalculator], logger))

  override def receive: Receive = {
    case store: Store =>
      storeObject(store)

    case fetch: Fetch =>
      forwardOrElse(fetch, FetchResponse(None))

    case fetchMany: FetchMany =>
      forwardOrElse(fetchMany, FetchManyResponse(None))

    case remove: Remove =>
      findCacher(remove.sessionId).foreach {
        _ forward remove
      }

    case removeCache: RemoveCache =>
      findCacher(removeCache.sessionId).foreach { cacher =>
        cacher forward removeCache
        cachersBySession -= removeCache.sessionId
      }

    case getMxIds: GetMxIds =>
      forwardOrElse(getMxIds, GetMxIdsResponse(None))

    // Forwards with the current session map so the calculator sees the cachers as of this message
    // and replies to the asking sender.
    case GetCacheStatistics =>
      statisticsCalculator forward GetCacheStatistics(cachersBySession)

    case GetSessionCacheStatistics =>
      statisticsCalculator forward GetSessionCacheStatistics(cachersBySession)

    case unknown @ _ =>
      logger.warn(s"$self received unknown message $unknown".format(self, unknown))
  }

  /**
   * Forwarding keeps the original sender, so the cacher's reply reaches the asker; a missing
   * session gets the default, e.g. FetchResponse(None), rather than no reply.
   */
  private def forwardOrElse(request: SessionRequest, defaultResponse: SessionResponse): Unit = {
    findCacher(request.sessionId) match {
      case Some(cacher) => cacher forward request
      case None => sender ! defaultResponse
    }
  }

  private def storeObject(store: Store): Unit = {
    try {
      cacherForSession(store.sessionId) forward store
    } catch {
      // Child names are fixed per session, so a Store arriving right after RemoveCache, while the
      // old child is still stopping, cannot create a new child with the same name; the object is
      // then logged and not stored.
      case e: InvalidActorNameException => logger.error(s"Received a Store request for session '${store.sessionId}' after remove request of the session. Please check no object changes are performed after logging out the session.", e)
    }
  }

  /**
    * @param sessionId
    * @return An [[Option]] of the [[ActorRef]] for given [[sessionId]]
    *         if it already exists, otherwise [[None]]
    */
  private def findCacher(sessionId: UUID): Option[ActorRef] = {
    cachersBySession.get(sessionId)
  }

  /**
    * @param sessionId
    * @return The [[ActorRef]] for given sessionId if it already exits,
    *         otherwise creates a new [[ActorRef]]
    */
  private def cacherForSession(sessionId: UUID): ActorRef = {
    if (cachersBySession.contains(sessionId)) {
      cachersBySession(sessionId)
    } else {
      // The name is built from the session id, which makes each session's child unique under this
      // actor.
      val cacherForSession = context.actorOf(Props(new Cacher(sessionId, logger)), s"cacher_$sessionId")
      // Save cacher ActorRef for future use
      cachersBySession += sessionId -> cacherForSession
      cacherForSession
    }
  }

}

private[internal] class Cacher(sessionId: UUID, logger: ILogNode) extends Actor {

  import CacheSystem._

  val mxObjectCache = new mutable.HashMap[IDravivoIdentifier, IDravivoObject]

  override def receive: Receive = {
    case store: Store =>
      mxObjectCache.put(store.obj.getId, store.obj)

    case fetch: Fetch =>
      sender ! FetchResponse(mxObjectCache.get(fetch.id))

    case fetchMany: FetchMany =>
      // Missing ids are flattened away, so ids [a, b, c] with only a and c stored yields [objA,
      // objC]; the Option is always Some, even when the list is empty.
      sender ! FetchManyResponse(Option(getObjects(fetchMany.ids).flatten.asJava))

    case remove: Remove =>
      mxObjectCache.remove(remove.id)

    case removeCache: RemoveCache =>
      context stop self

    case getMxIds: GetMxIds =>
      // Always Some, listing the keys in the hash map's iteration order.
      sender ! GetMxIdsResponse(Option(mxObjectCache.keySet.toList.asJava))

    case unknown @ _ =>
      logger.warn(s"$self received unknown message $unknown")

  }

  private def getObjects(ids: Seq[IDravivoIdentifier]): Seq[Option[IDravivoObject]] = {
    ids.map(mxObjectCache.get)
  }

}

private[internal] trait Waiter {

  /**
   * Implicit, so it serves any ask made where this trait is mixed in, and it is also the wait
   * limit in awaitResult.
   */
  implicit val timeout = Timeout(60 seconds)

  /**
   * Await.result throws TimeoutException when the limit passes, and a future failed with a
   * TimeoutException subtype is treated the same, both giving timeoutValue; every other failure is
   * rethrown, and successes go through convertValue.
   */
  def awaitResult[T](future: Future[Any], convertValue: (Any) => T, timeoutValue: T): T =
    Try(Await.result(future, timeout.duration)) match {
      case Success(value) => convertValue(value)
      case Failure(e) if e.isInstanceOf[TimeoutException] => timeoutValue
      case Failure(e) => throw e
    }

}
