/*
 * Implements the session state store and its monitoring on top of an in-memory object cache held
 * by one CacheSystem actor, created when the store is built. Stores and removals are sent as
 * one-way messages and return at once. Fetches, id lookups and statistics ask the actor and wait
 * for its reply, and each of them gives awaitResult an empty or zero fallback value. Loading a
 * session only wraps its id and the shared cache, and deleting it drops that session's cache.
 */
package com.dravivo.core.state.internal

import java.util
import java.util.UUID

import akka.actor.{ActorSystem, Props}
import akka.pattern.ask
import akka.util.Timeout
import com.google.common.collect.Lists
import com.dravivo.core.cache.{CacheSessionStatistics, CacheStatistics, MxObjectCache}
import com.dravivo.core.component.LocalComponent
import com.dravivo.core.log.LogManagerConstants
import com.dravivo.core.state.SessionStateMonitoring.StateStatistics
import com.dravivo.core.state._
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}

import scala.collection.JavaConversions._
import scala.concurrent.duration._

class InMemorySessionStateStoreAndMonitoring(val component: LocalComponent, system : ActorSystem)
        extends SessionStateStore with SessionStateMonitoring {

    // Object cache backed by a CacheSystem actor; queries block until the reply arrives or the timeout passes.
    private[dravivo] val mxObjectCache = new MxObjectCache with Waiter  {
        // Every session's objects go through this single actor, which logs to the caching log
        // node.
        private val cacheSystem = system.actorOf(Props(classOf[CacheSystem], component.core.getLogger(LogManagerConstants.CACHING)))
        override implicit val timeout: Timeout = new Timeout(60 seconds)

        override def store(sessionId: UUID, mxObject: IDravivoObject): Unit = {
            require(sessionId != null, "sessionId should not be null")
            // This is a tell, not an ask, so the method returns before the object is cached;
            // mxObject itself is not checked for null.
            cacheSystem ! CacheSystem.Store(sessionId, mxObject)
        }

        override def fetchMany(sessionId: UUID, mxIds: util.List[IDravivoIdentifier]): util.List[IDravivoObject] = {
            require(sessionId != null, "sessionId should not be null")
            require(mxIds != null, "mxId should not be null")

            val future = cacheSystem ? CacheSystem.FetchMany(sessionId, mxIds)
            // When the reply carries no list, a fresh empty list is returned, so callers always
            // receive a list; an empty list is also the fallback value.
            awaitResult(future, (x: Any) => x.asInstanceOf[CacheSystem.FetchManyResponse].mxObjects.getOrElse(Lists.newArrayList[IDravivoObject]()), Lists.newArrayList[IDravivoObject]())
        }

        override def fetch(sessionId: UUID, mxId: IDravivoIdentifier): IDravivoObject = {
            require(sessionId != null, "sessionId should not be null")
            require(mxId != null, "mxId should not be null")

            val future = cacheSystem ? CacheSystem.Fetch(sessionId, mxId)
            // Unlike fetchMany, an absent object comes back as null through orNull, and null is
            // also the fallback value.
            awaitResult(future, (x: Any) => x.asInstanceOf[CacheSystem.FetchResponse].mxObject.orNull, null.asInstanceOf[IDravivoObject])
        }

        override def remove(sessionId: UUID, mxId: IDravivoIdentifier): Unit = {
            require(sessionId != null, "sessionId should not be null")
            require(mxId != null, "mxId should not be null")

            cacheSystem ! CacheSystem.Remove(sessionId, mxId)
        }

        override def removeCache(sessionId: UUID) : Unit = {
            require(sessionId != null, "sessionId should not be null")

            // Drops every object of the session; like store and remove, it is fire-and-forget.
            cacheSystem ! CacheSystem.RemoveCache(sessionId)
        }

        override def getMxIds(sessionId: UUID) = {
            require(sessionId != null, "sessionId should not be null")
            val future = cacheSystem ? CacheSystem.GetMxIds(sessionId)
            awaitResult(future, (x: Any) => x.asInstanceOf[CacheSystem.GetMxIdsResponse].mxIds.getOrElse(Lists.newArrayList[IDravivoIdentifier]()), Lists.newArrayList[IDravivoIdentifier]())
        }

        override def calculateStatistics = {
            val future = cacheSystem ? CacheSystem.GetCacheStatistics
            // The fallback reports zero cached objects.
            awaitResult(future, (x: Any) => x.asInstanceOf[CacheStatistics], new CacheStatistics(0))
        }

        override def getSessionStatistics = {
            val future = cacheSystem ? CacheSystem.GetSessionCacheStatistics
            awaitResult(future, (x: Any) => x.asInstanceOf[Map[String, CacheSessionStatistics]], Map.empty[String, CacheSessionStatistics])

        }
    }

    override def getSessionStatistics: Map[String, SessionStateMonitoring.SessionStatistics] =
            // Keys are session ids as strings; mapValues returns a view, so toSessionStatistics
            // runs again on each lookup.
            mxObjectCache.getSessionStatistics.mapValues((c: CacheSessionStatistics) => SessionStateMonitoring.toSessionStatistics(c))

    /**
     * The type ascription forces an implicit conversion from the CacheStatistics that the cache
     * returns.
     */
    override def calculateStatistics: SessionStateMonitoring.StateStatistics =
        (mxObjectCache.calculateStatistics: StateStatistics)

    override def load(sessionId: UUID): InMemorySessionState =
        // Nothing is read up front: each call builds a new wrapper over the shared cache, so two
        // states loaded for one id see the same objects.
        new InMemorySessionState(sessionId, mxObjectCache)

    override def delete(sessionId: UUID) = {
        mxObjectCache.removeCache(sessionId)
    }

    override def save(state: State) = {}
}
