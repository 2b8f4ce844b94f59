/*
 * Answers cache statistics requests by asking each session's cacher actor for its identifiers, one
 * cacher after another, blocking on each reply. Both queries use getIdentifiersForSession, which
 * waits through Waiter.awaitResult and treats a cacher that times out as holding no identifiers.
 */
package com.dravivo.core.cache.internal

import java.util.UUID

import akka.actor.{Actor, ActorRef}
import akka.util.Timeout
import akka.pattern.ask
import com.google.common.collect.Lists
import com.dravivo.core.cache.{CacheSessionStatistics, CacheStatistics}
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

import scala.collection.JavaConversions._
import scala.concurrent.duration._

class StatisticsCalculator(logger: ILogNode) extends Actor with Waiter {
  /**
   * Sets both the ask timeout and how long awaitResult blocks, since Waiter reads
   * timeout.duration.
   */
  implicit override val timeout = Timeout(60.seconds)

  override def receive = {
    case GetCacheStatistics(cachers) =>
      sender ! getCacheStatistics(cachers)
    case GetSessionCacheStatistics(cachers) =>
      sender ! getStatisticsPerSession(cachers)
    case unknown =>
      logger.warn(s"received unknown message $unknown")
  }

  def getCacheStatistics(cachers: Map[UUID, ActorRef]): CacheStatistics = {
    // Mapping a Map to plain Ints yields an Iterable, not a Set, so equal counts are all kept;
    // sessions with 3 and 5 identifiers give CacheStatistics(8).
    val statistics: Iterable[Int] = for ((id, cacher) <- cachers) yield {
      val identifiers = getIdentifiersForSession(id, cacher)
      identifiers.size
    }

    CacheStatistics(statistics.sum)
  }

  def getStatisticsPerSession(cachers: Map[UUID, ActorRef]): Map[String, CacheSessionStatistics] = {
    cachers.map((sessionCacher) => {
      val (id, cacher) = sessionCacher

      val identifiers = getIdentifiersForSession(id, cacher)
      id.toString -> CacheSessionStatistics(identifiers.toList, identifiers.size)
    })
  }

  def getIdentifiersForSession(id: UUID, cacher: ActorRef): java.util.List[IDravivoIdentifier] = {
    val future = cacher ? GetMxIds(id)

    // A None reply becomes an empty list, and a timeout gives the empty default. Any other failure
    // is rethrown out of receive, so no reply is sent.
    awaitResult(future,
      _.asInstanceOf[GetMxIdsResponse].mxIds.getOrElse(Lists.newArrayList[IDravivoIdentifier]()),
      Lists.newArrayList[IDravivoIdentifier]())
  }
}
