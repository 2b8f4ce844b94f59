/*
 * Exposes an Ehcache CacheManager through the MxObjectCache interface, sending each per-uuid
 * operation to one actor created with CacheRouter and the manager. Writes (store, remove,
 * removeCache) are sent with tell and return before the actor handles them. Reads (fetch,
 * fetchMany, getMxIds) use ask and block the caller through awaitOr for up to the 60-second
 * timeout. The statistics methods read the CacheManager directly instead of going through the
 * actor, and shutdown stops the actor before shutting down the manager.
 */
package com.dravivo

import java.util
import java.util.UUID

import akka.pattern.ask
import akka.util.Timeout
import com.google.common.collect.Lists
import com.dravivo.core.cache.{CacheSessionStatistics, CacheStatistics, MxObjectCache}
import com.dravivo.core.component.LocalComponent
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}
import com.dravivo.core.conf.Configuration
import net.sf.ehcache._
import net.sf.ehcache.config.CacheConfiguration

import scala.collection.JavaConversions._
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.{Failure, Success, Try}

class EhMxObjectCache(component: LocalComponent, conf: Configuration, system: akka.actor.ActorSystem) extends MxObjectCache {

  val configuration: net.sf.ehcache.config.Configuration = new net.sf.ehcache.config.Configuration
  // The manager takes the component's name, and Ehcache's update check is turned off so the
  // manager starts without its version check.
  configuration.setName(component.name())
  configuration.setUpdateCheck(false)

  /**
   * Any cache the manager creates without its own configuration gets this idle expiry and heap
   * entry limit from conf.
   */
  val defaultCacheConfiguration = new CacheConfiguration
  defaultCacheConfiguration.setTimeToIdleSeconds(conf.getMxObjectCacheTimeToIdleInSeconds)
  defaultCacheConfiguration.setMaxElementsInMemory(conf.getMxObjectCacheMaxEntriesLocalHeap)
  configuration.setDefaultCacheConfiguration(defaultCacheConfiguration)

  val cacheManager: CacheManager = new CacheManager(configuration)

  /**
   * The actor name "cachesystem" must be unique under the system's user guardian, so a second
   * instance on the same ActorSystem fails here; the "akka.actor.cache-dispatcher" dispatcher must
   * exist in the Akka config.
   */
  private val cacheActor = system.actorOf(akka.actor.Props(classOf[CacheRouter], cacheManager, component.core.getLogger(CacheLoggerNames.cacheLogger)).withDispatcher("akka.actor.cache-dispatcher"), "cachesystem")

  /**
   * The same 60 seconds bounds both the ask and the Await in awaitOr.
   */
  implicit val timeout = Timeout(60 seconds)

  override def store(uuid: UUID, mxObject: IDravivoObject): Unit = {
    require(uuid != null, "sessionId should not be null")

    // The call returns as soon as the message is queued, so a fetch that follows may or may not
    // see this object.
    cacheActor ! StoreMessage(uuid, mxObject)
  }

  override def fetchMany(uuid: UUID, list: util.List[IDravivoIdentifier], z: Boolean): util.List[IDravivoObject] = {
    require(uuid != null, "sessionId should not be null")
    require(list != null, "mxId should not be null")

    // A reply of None and a timeout both give a new empty list rather than null.
    awaitOr[util.List[IDravivoObject]](
      cacheActor ? FetchMany(uuid, list, z),
      response => response.asInstanceOf[FetchManyResponse].objects.getOrElse(Lists.newArrayList[IDravivoObject]),
      Lists.newArrayList[IDravivoObject]
    )
  }

  override def fetch(uuid: UUID, identifier: IDravivoIdentifier): IDravivoObject =
    // Passes false for z.
    fetch(uuid, identifier, false)

  override def fetch(uuid: UUID, identifier: IDravivoIdentifier, z: Boolean): IDravivoObject = {
    require(uuid != null, "sessionId should not be null")
    require(identifier != null, "mxId should not be null")

    // A reply of None or a timeout both give null, so callers must check for null.
    awaitOr[IDravivoObject](
      cacheActor ? Fetch(uuid, identifier, z),
      response => response.asInstanceOf[FetchResponse].mxObject.orNull,
      null
    )
  }

  override def remove(uuid: UUID, identifier: IDravivoIdentifier): Unit = {
    require(uuid != null, "sessionId should not be null")
    require(identifier != null, "mxId should not be null")

    cacheActor ! RemoveMessage(uuid, identifier)
  }

  override def removeCache(uuid: UUID): Unit = {
    require(uuid != null, "sessionId should not be null")
    cacheActor ! DeleteCache(uuid)
  }

  override def getMxIds(uuid: UUID): util.List[IDravivoIdentifier] = {
    require(uuid != null, "sessionId should not be null")

    awaitOr[util.List[IDravivoIdentifier]](
      cacheActor ? GetMxIds(uuid),
      response => response.asInstanceOf[GetMxIdsResponse].mxIds.getOrElse(Lists.newArrayList[IDravivoIdentifier]),
      Lists.newArrayList[IDravivoIdentifier]
    )
  }

  // Waits for the actor's reply; a timeout yields the default, other failures are rethrown.
  private def awaitOr[T](future: Future[Any], f: Any => T, default: T): T =
    // An ask timeout fails the future with AskTimeoutException, a subclass of TimeoutException, so
    // it returns the default just as an Await timeout does.
    Try(Await.result(future, timeout.duration)) match {
      case Success(value)                       => f(value)
      case Failure(e: java.util.concurrent.TimeoutException) => default
      case Failure(e)                           => throw e
    }

  override def shutdown(): Unit = {
    system.stop(cacheActor)
    cacheManager.shutdown()
  }

  override def calculateStatistics(): CacheStatistics = {
    // Sums memory store sizes over every cache, e.g. two caches holding 3 and 5 elements give 8.
    val caches = cacheManager.getCacheNames.map(name => cacheManager.getCache(name))
    val memorySize = caches.map(_.getMemoryStoreSize).sum

    new CacheStatistics(memorySize)
  }

  override def getSessionStatistics: Map[String, CacheSessionStatistics] = {
    val caches = cacheManager.getCacheNames.map(name => cacheManager.getCache(name))
    // Builds one entry per cache name with a copied list of that cache's keys.
    caches.map { (cache) =>
      val memoryStoreSize = cache.getMemoryStoreSize
      val keys = cache.getKeys

      cache.getName -> new CacheSessionStatistics(keys.toList, memoryStoreSize)
    }.toMap
  }
}
