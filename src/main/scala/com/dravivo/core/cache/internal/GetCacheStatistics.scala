/*
 * Asks StatisticsCalculator for the identifier count summed over every given cacher.
 */
package com.dravivo.core.cache.internal

import akka.actor.ActorRef

import java.util.UUID

case class GetCacheStatistics(cachers: Map[UUID, ActorRef])
