/*
 * Keeps a separate in-memory Ehcache cache of objects for each session and routes every store,
 * lookup and removal through actors. MxObjectCacheImpl builds a CacheManager whose default
 * settings (idle timeout, maximum heap entries) apply to each session cache. It sends messages to
 * one CacheSystem actor, which maps session ids to Cacher children. CacheSystem creates a Cacher
 * on the first Store for a session and forwards later messages to it, or answers with an empty
 * response itself. Stores and removals are fire-and-forget, while fetches and id listings block
 * the caller until a reply arrives or the timeout expires.
 */
package com.dravivo.core.cache.internal

import java.util
import java.util.UUID
import java.util.concurrent.TimeoutException

import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import akka.pattern.ask
import akka.util.Timeout

import com.google.common.collect.Lists
import com.dravivo.core.cache.{CacheSessionStatistics, CacheStatistics, MxObjectCache}
import com.dravivo.core.component.LocalComponent
import com.dravivo.core.conf.{ Configuration => MxConfiguration }
import com.dravivo.core.log.LogManagerConstants
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}

import net.sf.ehcache.config.{ CacheConfiguration, Configuration }
import net.sf.ehcache.{ Cache, CacheManager, Element }

import scala.collection.JavaConverters._
import scala.collection.immutable.Map
import scala.concurrent.duration._
import scala.concurrent.{ Future, Await }
import scala.util.{ Try, Failure, Success }

/**
  * Caches Dravivo objects in memory, per session.
  *
  * Cache is limited by a configurable number of entries and a configurable timeout.
  *
  * This implementation uses Ehcache internally, and it uses asynchronous messages to manage the cache.
  **/
class MxObjectCacheImpl(component: LocalComponent, mxConfig: MxConfiguration, system: ActorSystem) extends MxObjectCache {

  /**
   * The update check is disabled, and the configuration is named after the component.
   */
  val config = new Configuration()
  config.setName(component.name)
  config.setUpdateCheck(false)

  /**
   * Cacher creates caches with addCache(name), so each session cache takes its idle timeout and
   * entry limit from this default configuration.
   */
  val defaultCacheConfig = new CacheConfiguration()
  defaultCacheConfig.setTimeToIdleSeconds(mxConfig.getMxObjectCacheTimeToIdleInSeconds)
  defaultCacheConfig.setMaxElementsInMemory(mxConfig.getMxObjectCacheMaxEntriesLocalHeap)
  config.setDefaultCacheConfiguration(defaultCacheConfig)

  /**
   * The actors use this manager, and the statistics methods also read it directly.
   */
  val cacheManager = new CacheManager(config)

  //A CacheSystem is created for each MxObjectCache. For each session, the CacheSystem can create a Cacher.
  //A Cacher holds the cache of a single session.
  private val cacheSystem = system.actorOf(Props(classOf[CacheSystem], cacheManager, component.core.getLogger(LogManagerConstants.CACHING)).withDispatcher("akka.actor.cache-dispatcher"), "cachesystem")

  /**
   * The same timeout bounds the ask and the Await in awaitResult, so a fetch can block its caller
   * for up to 60 seconds.
   */
  implicit val timeout = Timeout(60 seconds)

  /**
   * The Cacher keys the object by its own id, so storing an object with the same id replaces the
   * earlier entry.
   */
  override def store(sessionId: UUID, mxObject: IDravivoObject) {
    require(sessionId != null, "sessionId should not be null")

    cacheSystem ! Store(sessionId, mxObject)
  }

  override def fetchMany(sessionId: UUID, mxIds: java.util.List[IDravivoIdentifier], peek: Boolean): java.util.List[IDravivoObject] = {
    require(sessionId != null, "sessionId should not be null")
    require(mxIds != null, "mxId should not be null")

    // The reply comes from the session's Cacher, or from CacheSystem with None when the session
    // has no cacher yet.
    val future = cacheSystem ? FetchMany(sessionId, mxIds.asScala.toSeq, peek)

    // A None reply and a timeout both yield a new empty list, so the caller cannot tell a timeout
    // from a miss.
    awaitResult(future, {
      response => response.asInstanceOf[FetchManyResponse].mxObjects.getOrElse(Lists.newArrayList[IDravivoObject]())
    }, Lists.newArrayList[IDravivoObject]())
  }

  override def fetch(sessionId: UUID, mxId: IDravivoIdentifier): IDravivoObject = {
    fetch(sessionId, mxId, peek = false)
  }

  /**
    * Like the normal fetch but without changing the statistics for this object in the cache.
    */
  override def fetch(sessionId: UUID, mxId: IDravivoIdentifier, peek: Boolean): IDravivoObject = {
    require(sessionId != null, "sessionId should not be null")
    require(mxId != null, "mxId should not be null")

    val future = cacheSystem ? Fetch(sessionId, mxId, peek)

    // Returns null for an unknown session, for a cache miss and for a timeout alike.
    awaitResult(future, {
      response => response.asInstanceOf[FetchResponse].mxObject.orNull
    }, null)
  }

  // Remove mxObject from cache
  override def remove(sessionId: UUID, mxId: IDravivoIdentifier) {
    require(sessionId != null, "sessionId should not be null")
    require(mxId != null, "mxId should not be null")

    // Dropped without effect when the session has no cacher.
    cacheSystem ! Remove(sessionId, mxId)
  }

  // Remove all items in cache belonging to sessionId
  override def removeCache(sessionId: UUID) {
    require(sessionId != null, "sessionId should not be null")

    // After this, a later store for the same session starts with a new, empty cache.
    cacheSystem ! RemoveCache(sessionId)
  }

  override def getMxIds(sessionId: UUID): java.util.List[IDravivoIdentifier] = {
    require(sessionId != null, "sessionId should not be null")

    val future = cacheSystem ? GetMxIds(sessionId)

    awaitResult(future, {
      response => response.asInstanceOf[GetMxIdsResponse].mxIds.getOrElse(Lists.newArrayList[IDravivoIdentifier]())
    }, Lists.newArrayList[IDravivoIdentifier]())
  }

  //Converts the result of the Future from Any to the expected type.
  //When a timeout occurs, the third parameter is returned instead.
  private def awaitResult[T](future: Future[Any], convertValue: (Any => T), timeoutValue: T): T = {
    // An ask that gets no reply fails with AskTimeoutException, which extends TimeoutException, so
    // both that and Await's own timeout return timeoutValue; any other failure is rethrown.
    val result = Try[Any](Await.result(future, timeout.duration))
    result match {
      case Success(x) => convertValue(x) // we received result in time
      case Failure(ex) if ex.isInstanceOf[TimeoutException] => timeoutValue
      case Failure(x) => throw x
    }
  }

  /**
   * The actor is stopped before the manager is shut down.
   */
  def shutdown(): Unit = {
    system.stop(cacheSystem)
    cacheManager.shutdown()
  }

  override def calculateStatistics: CacheStatistics = {
    // Reads Ehcache directly rather than through the actors, so a store or removal still in flight
    // may not be counted yet.
    val caches = cacheManager.getCacheNames.map(cacheManager.getCache)

    val totalInMemory = caches
      .map(cache => cache.getMemoryStoreSize)
      .sum

    new CacheStatistics(totalInMemory)
  }

  override def getSessionStatistics: Map[String, CacheSessionStatistics] = {
    val caches = cacheManager.getCacheNames.map(cacheManager.getCache)

    // Cache names are session id strings, so the map is keyed by session.
    caches.map(cache =>
      cache.getName -> new CacheSessionStatistics(cache.getKeys.asScala.toList, cache.getMemoryStoreSize)
    ).toMap
  }

}

//Message classes

case class Store(sessionId: UUID, obj: IDravivoObject)
case class Fetch(sessionId: UUID, id: IDravivoIdentifier, peek: Boolean)
case class FetchMany(sessionId: UUID, ids: Seq[IDravivoIdentifier], peek: Boolean)
case class FetchResponse(mxObject: Option[IDravivoObject])
case class FetchManyResponse(mxObjects: Option[util.List[IDravivoObject]])
case class Remove(sessionId: UUID, id: IDravivoIdentifier)
case class RemoveCache(sessionId: UUID)
case class GetMxIds(sessionId: UUID)
case class GetMxIdsResponse(mxIds: Option[util.List[IDravivoIdentifier]])

class CacheSystem(cacheManager: CacheManager, logger: ILogNode) extends Actor {

  /**
   * This map is only read and changed while the actor handles a message.
   */
  var cachersBySession: Map[UUID, ActorRef] = Map.empty

  def receive = {

    case message @ Store(sessionId, _) =>
      storeObject(message)

    case message @ Fetch(sessionId, _, _) =>
      // When no cacher exists, CacheSystem replies itself so the asking caller gets None at once
      // instead of waiting for the timeout.
      if (cachersBySession.contains(sessionId))
        cachersBySession(sessionId).forward(message)
      else {
        sender() ! FetchResponse(None)
      }

    case message @ FetchMany(sessionId, _, _) =>
      if (cachersBySession.contains(sessionId))
        cachersBySession(sessionId).forward(message)
      else
        sender() ! FetchManyResponse(None)

    // No reply is sent because remove does not wait for one.
    case message @ Remove(sessionId, _) =>
      cachersBySession
        .get(sessionId)
        .foreach(cacher => cacher.forward(message))

    case RemoveCache(sessionId) =>
      removeCacher(sessionId)

    case message @ GetMxIds(sessionId) =>
      if (cachersBySession.contains(sessionId))
        cachersBySession(sessionId).forward(message)
      else
        sender() ! GetMxIdsResponse(None)

    case unknown => logger.warn(s"$self received unknown message $unknown")
  }

  private def storeObject(store: Store): Unit = {

    // Cachers are created only here, so only a Store can start a session cache.
    def cacherForSession(sessionId: UUID): ActorRef = {
      if (cachersBySession.contains(sessionId))
        cachersBySession(sessionId)
      else {
        // A random suffix keeps the actor name unique, so a new cacher for a session whose earlier
        // cacher is still stopping does not reuse a name.
        val cacher: ActorRef = context.actorOf(
          Props(new Cacher(sessionId, cacheManager, logger)).withDispatcher("akka.actor.cache-dispatcher"),
          "cacher_" + sessionId + "_" + UUID.randomUUID())
        cachersBySession += (sessionId -> cacher)
        cacher
      }
    }

    // The message is forwarded, so the original sender is kept.
    cacherForSession(store.sessionId).forward(store)
  }

  private def removeCacher(sessionId: UUID): Unit = {
    if (cachersBySession.contains(sessionId)) {
      // The Ehcache cache is removed before the Cacher is stopped, so a new Cacher for this
      // session can add a cache with the same name.
      cacheManager.removeCache(sessionId.toString)
      context.stop(cachersBySession(sessionId))
      cachersBySession -= sessionId
    }
  }
}

class Cacher(sessionId: UUID, cacheManager: CacheManager, logger: ILogNode) extends Actor {

  // Each Cacher creates and owns one cache named after its session id.
  cacheManager.addCache(sessionId.toString)
  val mxObjectCache: Cache = cacheManager.getCache(sessionId.toString)

  def receive = {

    case Store(sessionId, mxObject) =>
      mxObjectCache.put(new Element(mxObject.getId, mxObject))

    case Fetch(sessionId, id, peek) =>
      // getQuiet does not update access statistics, so peeking does not reset the entry's idle
      // time.
      val getElement = if (peek)
          (id: IDravivoIdentifier) => mxObjectCache.getQuiet(id)
        else
          (id: IDravivoIdentifier) => mxObjectCache.get(id)

      sender ! FetchResponse(fetchObject(id, getElement))

    case FetchMany(sessionId, ids, peek) =>
      // Misses become null and are then filtered out, so the list can be shorter than ids and is
      // not aligned with them. For example, ids [a, b, c] with b missing give [objA, objC]. The
      // Option here is always Some.
      sender ! FetchManyResponse(Option(fetchManyObjects(ids, peek).filter(_ != null).asJava))

    case Remove(sessionId, id) =>
      mxObjectCache.remove(id)

    case GetMxIds(sessionId) =>
      // getKeys returns an untyped list, and the cast is unchecked.
      sender ! GetMxIdsResponse(Option(mxObjectCache.getKeys.asInstanceOf[util.List[IDravivoIdentifier]]))

    case unknown => logger.warn(s"$self received unknown message $unknown")
  }

  private def fetchObject(mxId: IDravivoIdentifier, getElement: (IDravivoIdentifier) => Element): Option[IDravivoObject] = {
    val element = getElement(mxId)

    if (element != null)
      // Only Store puts values in this cache, so each value is an IDravivoObject.
      Some(element.getObjectValue.asInstanceOf[IDravivoObject])
    else
      None
  }

  private def fetchManyObjects(mxIds: Seq[IDravivoIdentifier], peek: Boolean): Seq[IDravivoObject] = {
    // The peek choice is the same for every id, so each lookup uses the same getter.
    mxIds.map(mxId => {
      val getElement = if (peek)
          (id: IDravivoIdentifier) => mxObjectCache.getQuiet(id)
        else
          (id: IDravivoIdentifier) => mxObjectCache.get(id)

      fetchObject(mxId, getElement).orNull
    })
  }
}
