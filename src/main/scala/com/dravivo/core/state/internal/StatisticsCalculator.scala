/*
 * Answers cache statistics requests by asking each session's cacher actor for its identifiers and
 * waiting for each reply in turn. Total statistics add up the identifier counts. Per-session
 * statistics keep each session's identifier list and count, keyed by the session id string.
 */
package com.dravivo.core.state.internal

import java.util.UUID

import akka.actor.{Actor, ActorRef}
import akka.util.Timeout
import com.google.common.collect.Lists
import com.dravivo.core.cache.{CacheSessionStatistics, CacheStatistics}
import akka.pattern.ask
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

import scala.collection.JavaConversions._
import scala.concurrent.duration._

private[internal] class StatisticsCalculator(logger: ILogNode) extends Actor with Waiter {
    override implicit val timeout = new Timeout(60 seconds)

    def receive = {
        case msg: CacheSystem.GetCacheStatistics =>
            // Replies go to the requester; an unknown message gets no reply, only a warning, so
            // its asker waits until its own timeout.
            sender ! getCacheStatistics(msg.cachers)
        case msg: CacheSystem.GetSessionCacheStatistics =>
            sender ! getStatisticsPerSession(msg.cachers)
        case msg =>
            logger.warn(s"received unknown message $msg")
    }

    def getCacheStatistics(cachers: Map[UUID, ActorRef]) = {
        // Iterating a Map while yielding an Int gives an Iterable rather than a Map, so equal
        // counts from different sessions are all kept: counts of 3 and 3 sum to 6.
        val statistics = for (
            (id, cacher) <- cachers
        ) yield getIdentifiersForSession(id, cacher).size()

        new CacheStatistics(statistics.sum)
    }

    def getStatisticsPerSession(cachers: Map[UUID, ActorRef]) =
        cachers.map {
            case (id, cacher) =>
                val identifiers = getIdentifiersForSession(id, cacher)
                id.toString ->  new CacheSessionStatistics(identifiers.toList, identifiers.size())
        }

    def getIdentifiersForSession(id: UUID, cacher: ActorRef) = {
        val future = cacher ? CacheSystem.GetMxIds(id)

        // A reply without ids counts as an empty list, and an empty list is also the fallback
        // value.
        awaitResult(future, (x: Any) => x.asInstanceOf[CacheSystem.GetMxIdsResponse].mxIds.getOrElse(Lists.newArrayList[IDravivoIdentifier]()), Lists.newArrayList[IDravivoIdentifier]())
    }
}
