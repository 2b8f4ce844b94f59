/*
 * Adapts the MxObjectCache interface to an Ehcache CacheManager that is shared with one Akka
 * actor. Each session operation becomes a message to that actor. Stores and removals are sent
 * without waiting. Fetches and id listings ask the actor and block the caller for up to the
 * 60-second timeout, and fall back to null or an empty list when that wait times out. The manager
 * is built in the constructor from the component name and the configured idle time and heap limit.
 * Statistics read the manager directly rather than going through the actor.
 */
package com.dravivo

import java.util
import java.util.UUID
import java.util.concurrent.TimeoutException

import akka.actor.{ActorRef, ActorSystem, Props}
import akka.pattern.ask
import akka.util.Timeout
import com.google.common.collect.Lists
import com.dravivo.core.cache.{CacheSessionStatistics, CacheStatistics, MxObjectCache}
import com.dravivo.core.component.LocalComponent
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}
import net.sf.ehcache.config.{CacheConfiguration, Configuration => CacheSystemConfiguration}
import net.sf.ehcache.{Cache, CacheManager}

import scala.collection.{JavaConversions, immutable}
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.{Failure, Success, Try}

class ActorMxObjectCache(component: LocalComponent, dravivoConfiguration: com.dravivo.core.conf.Configuration, system: ActorSystem) extends MxObjectCache {

  val configuration = new CacheSystemConfiguration()

  this.configuration.setName(component.name())
  // Stops Ehcache from checking for newer releases when the manager starts.
  this.configuration.setUpdateCheck(false)

  /**
   * Caches that the manager adds by name without their own configuration inherit this idle time
   * and in-memory limit.
   */
  val defaultCacheConfiguration = new CacheConfiguration()
  this.defaultCacheConfiguration.setTimeToIdleSeconds(dravivoConfiguration.getMxObjectCacheTimeToIdleInSeconds)
  this.defaultCacheConfiguration.setMaxElementsInMemory(dravivoConfiguration.getMxObjectCacheMaxEntriesLocalHeap)
  this.configuration.setDefaultCacheConfiguration(this.defaultCacheConfiguration)

  val cacheManager = new CacheManager(this.configuration)

  /**
   * Actor names must be unique within an ActorSystem, so a second instance on the same system
   * fails here. The dispatcher path must exist in the Akka configuration.
   */
  private val cacheActor: ActorRef = system.actorOf(Props(classOf[CacheManagerActor], this.cacheManager, component.core.getLogger(CacheLogKeys.LOG_NODE)).withDispatcher("akka.actor.cache-dispatcher"), "cachesystem")

  /**
   * Bounds both the ask and the Await in awaitOrDefault, so a query blocks its caller for about
   * this long at most.
   */
  val timeout = Timeout(60 seconds)

  override def store(uuid: UUID, mxObject: IDravivoObject) = {
    require(uuid != null, "sessionId should not be null")
    // Returns as soon as the message is enqueued, before the actor has handled it.
    cacheActor ! Store(uuid, mxObject)
  }

  override def fetchMany(uuid: UUID, list: util.List[IDravivoIdentifier], recursive: Boolean): util.List[IDravivoObject] = {
    require(uuid != null, "sessionId should not be null")
    require(list != null, "mxId should not be null")

    val future = (cacheActor ? FetchMany(uuid, JavaConversions.asScalaBuffer(list), recursive))(timeout)
    // A reply of another type throws ClassCastException outside the Try, so the exception reaches
    // the caller. A None result becomes a fresh empty list.
    awaitOrDefault[util.List[IDravivoObject]](future, r => r.asInstanceOf[FetchManyResponse].getObjects.getOrElse(Lists.newArrayList[IDravivoObject]()), Lists.newArrayList[IDravivoObject]())
  }

  override def fetch(uuid: UUID, identifier: IDravivoIdentifier): IDravivoObject = {
    this.fetch(uuid, identifier, recursive = false)
  }

  override def fetch(uuid: UUID, identifier: IDravivoIdentifier, recursive: Boolean): IDravivoObject = {
    require(uuid != null, "sessionId should not be null")
    require(identifier != null, "mxId should not be null")

    val future = (cacheActor ? Fetch(uuid, identifier, recursive))(timeout)
    // Both a missing object and a timed-out wait give null.
    awaitOrDefault[IDravivoObject](future, r => r.asInstanceOf[FetchResponse].getObject.orNull, null)
  }

  override def remove(uuid: UUID, identifier: IDravivoIdentifier) = {
    require(uuid != null, "sessionId should not be null")
    require(identifier != null, "mxId should not be null")

    cacheActor ! Remove(uuid, identifier)
  }

  override def removeCache(uuid: UUID) = {
    require(uuid != null, "sessionId should not be null")

    cacheActor ! RemoveCache(uuid)
  }

  override def getMxIds(uuid: UUID): util.List[IDravivoIdentifier] = {
    require(uuid != null, "sessionId should not be null")

    val future = (cacheActor ? GetMxIds(uuid))(timeout)
    awaitOrDefault[util.List[IDravivoIdentifier]](future, r => r.asInstanceOf[GetMxIdsResponse].mxIds.getOrElse(Lists.newArrayList[IDravivoIdentifier]()), Lists.newArrayList[IDravivoIdentifier]())
  }

  // Waits for the actor's answer; a timeout yields the default value, other failures are rethrown.
  private def awaitOrDefault[T](future: Future[Any], function: Any => T, default: T): T = {
    Try(Await.result(future, timeout.duration)) match {
      case Success(value) =>
        function(value)
      case Failure(ex) if ex.isInstanceOf[TimeoutException] =>
        default
      case Failure(e) =>
        throw e
    }
  }

  override def shutdown() = {
    system.stop(cacheActor)
    cacheManager.shutdown()
  }

  override def calculateStatistics(): CacheStatistics = {
    // Sums the in-memory element counts of every cache the manager holds. For example, caches
    // holding 3 and 5 entries give 8.
    val caches = cacheManager.getCacheNames.map(cacheManager.getCache)

    val size = caches.map(c => c.getMemoryStoreSize).sum

    new CacheStatistics(size)
  }

  override def getSessionStatistics: immutable.Map[String, CacheSessionStatistics] = {
    val caches = cacheManager.getCacheNames.map(cacheManager.getCache)
    // Produces one entry per cache, keyed by cache name, with that cache's keys and in-memory
    // element count.
    caches.map(
      (cache: Cache) => {
        val memoryStoreSize = cache.getMemoryStoreSize
        cache.getName -> new CacheSessionStatistics(JavaConversions.asScalaBuffer(cache.getKeys).toList, memoryStoreSize)
      }
    ).toMap
  }
}
