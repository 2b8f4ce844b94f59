/*
 * Asks StatisticsCalculator for identifiers and counts per session, keyed by the session's UUID
 * string.
 */
package com.dravivo.core.cache.internal

import akka.actor.ActorRef

import java.util.UUID

case class GetSessionCacheStatistics(cachers: Map[UUID, ActorRef])
