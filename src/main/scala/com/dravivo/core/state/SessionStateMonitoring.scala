/*
 * Converts between the cache's statistics types and this monitoring trait's statistics by copying
 * fields one to one. The StateStatistics and CacheStatistics pair are implicit, so either can be
 * passed where the other is expected. The session-statistics pair must be called explicitly.
 */
package com.dravivo.core.state

import com.dravivo.core.cache.{CacheSessionStatistics, CacheStatistics}
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

import scala.language.implicitConversions

/**
 * Implementations report an overall count and per-session statistics keyed by a string.
 */
trait SessionStateMonitoring {
  def calculateStatistics: SessionStateMonitoring.StateStatistics
  def getSessionStatistics: Map[String, SessionStateMonitoring.SessionStatistics]
}

object SessionStateMonitoring {
  case class StateStatistics(totalCount: Long)

  case class SessionStatistics(identifiers: List[IDravivoIdentifier], totalCount: Long)

  def toSessionStatistics(cacheSessionStatistics: CacheSessionStatistics): SessionStatistics = {
    SessionStatistics(
      cacheSessionStatistics.identifiers,
      cacheSessionStatistics.totalCount
    )
  }

  def toCacheSessionStatistics(sessionStatistics: SessionStatistics): CacheSessionStatistics = {
    new CacheSessionStatistics(
      sessionStatistics.identifiers,
      sessionStatistics.totalCount
    )
  }

  implicit def toStateStatistics(cacheStatistics: CacheStatistics): StateStatistics = {
    StateStatistics(
      cacheStatistics.totalCount
    )
  }

  implicit def toCacheStatistics(stateStatistics: StateStatistics): CacheStatistics = {
    new CacheStatistics(
      stateStatistics.totalCount
    )
  }
}
