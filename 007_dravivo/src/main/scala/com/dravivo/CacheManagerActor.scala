/*
 * An actor that routes cache messages to one child ContextCache actor per session UUID, kept in
 * the cachers map. A store message creates the child if it does not exist yet. Fetch, FetchMany
 * and GetMxIds for an unknown UUID get an empty response straight away. RemoveCacheMessage drops
 * the Ehcache cache named by the UUID string, stops the child and removes it from the map.
 */
package com.dravivo

import java.util.UUID
import com.dravivo.logging.ILogNode
import akka.actor.{ActorRef, Props, Actor}
import net.sf.ehcache.{CacheManager => EhCacheManager}

class CacheManagerActor(cacheManager: EhCacheManager, logger: ILogNode) extends Actor {
  private var cachers: Map[UUID, ActorRef] = Map.empty
  def getCachers = cachers
  def setCachers(newCachers: Map[UUID, ActorRef]) {cachers = newCachers}

  def receive: Actor.Receive = {
    case msg: StoreMessage =>
      forwardPut(msg)

    case msg: Fetch =>
      if (getCachers contains msg.getId)
        // forward keeps the original sender, so the child replies directly to whoever asked.
        getCachers(msg.getId) forward msg
      else
        sender ! new FetchResponse(None)

    case msg: FetchMany =>
        if (getCachers contains msg.getId)
          getCachers(msg.getId) forward msg
        else
          sender ! new FetchManyResponse(None)

    case msg: RemoveMessage =>
      // A removal for a UUID with no cacher is silently ignored.
      getCachers.get(msg.getSessionId).foreach( _ forward msg)

    case msg: RemoveCacheMessage =>
      removeCache(msg.getSessionId)

    case msg @ GetMxIds(uuid) =>
      if (getCachers contains uuid) {
        getCachers(uuid) forward msg
      }
      else
        sender ! new GetMxIdsResponse(None)

    // Unrecognised messages are only logged, so their sender gets no reply.
    case unknownMessage =>
      logger.warn("%s received unknown message %s".format(self, unknownMessage))
  }

  def forwardPut(msg: StoreMessage) {
    getOrCreateCacher(msg.getSessionId) forward msg
  }

  def removeCache(uuid: UUID) {
    // Nothing is removed from Ehcache unless a cacher exists for this UUID.
    if (getCachers contains uuid) {
      cacheManager.removeCache(uuid.toString)
      context.stop(getCachers(uuid))
      setCachers(getCachers - uuid)
    }
  }

  /**
   * Returns the existing cacher, or creates one on the cache dispatcher and registers it in
   * cachers before returning it.
   */
  private def getOrCreateCacher(uuid: UUID) = {
    if (getCachers contains uuid)
      getCachers(uuid)

    else {
      // The random suffix keeps the child name unique even while an earlier cacher for this uuid
      // is still stopping.
      val newCacher: ActorRef = context.actorOf(Props(new ContextCache(uuid, cacheManager, logger)).withDispatcher("akka.actor.cache-dispatcher"), "cacher_" + uuid + "_" + UUID.randomUUID)
      setCachers(getCachers + (uuid -> newCacher))
      newCacher
    }
  }
}
