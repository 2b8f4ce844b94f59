/*
 * Routes cache messages by cache id to child CacheActors kept in the cachers map. A child is
 * created on the first store for an id. Fetches and key listings for unknown ids get empty
 * responses, and removes for unknown ids are dropped. DeleteCache drops the Ehcache cache, stops
 * the child and forgets it.
 */
package com.dravivo

import java.util.UUID
import net.sf.ehcache.CacheManager
import com.dravivo.logging.ILogNode
import akka.actor.{Actor, ActorRef, Props}

class CacheRouter(val cacheManager: CacheManager, val log: ILogNode) extends Actor {

  /**
   * Entries are added only in cacherFor and removed only in removeCache; only this actor touches
   * the map.
   */
  var cachers = Map.empty[UUID, ActorRef]

  override def receive = {
    case msg: StoreMessage => forwardStore(msg)
    case msg: Fetch => {
      if (cachers.contains(msg.cacheId)) cachers(msg.cacheId).forward(msg)
      else sender ! FetchResponse(None)
    }
    case msg: FetchMany => {
      if (cachers.contains(msg.cacheId)) cachers(msg.cacheId).forward(msg)
      else sender ! FetchManyResponse(None)
    }
    case msg: RemoveMessage => cachers.get(msg.cacheId).foreach(_.forward(msg))
    case msg: DeleteCache   => removeCache(msg.cacheId)
    case msg: GetMxIds      => {
      if(cachers.contains(msg.sessionId)) cachers(msg.sessionId).forward(msg)
      else sender ! GetMxIdsResponse(None)
    }
    case other => log.warn(s"$self received unknown message $other".format(self, other))
  }

  def forwardStore(store: StoreMessage) = {
    cacherFor(store.cacheId).forward(store)
  }

  def removeCache(uuid: UUID) = {
    if (cachers.contains(uuid)) {
      cacheManager.removeCache(uuid.toString)
      context.stop(cachers(uuid))
      // With the entry gone, the next store for this id creates a fresh cacher and a fresh cache.
      cachers -= uuid
    }
  }

  // one cacher actor per cache id, created on first store
  private def cacherFor(uuid: UUID): ActorRef = {
    if (cachers.contains(uuid)) cachers(uuid)
    else {
      // The random suffix keeps the child name unique even while an earlier cacher for this id is still stopping.
      val ref = context.actorOf(Props(new CacheActor(uuid, cacheManager, log)).withDispatcher("akka.actor.cache-dispatcher"), s"cacher_${uuid}_${UUID.randomUUID}")
      cachers += uuid -> ref
      ref
    }
  }
}
