package com.dravivo.core.cache

import java.util.UUID

import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}

case class CacheStatistics(totalCount: Long)

/**
 * totalCount is stored apart from identifiers, so it need not equal identifiers.size.
 */
case class CacheSessionStatistics(identifiers: List[IDravivoIdentifier], totalCount: Long)

/**
  * Storage for MxObjects that resides in memory, so does not need a database connection.
  */
trait InMemoryMxObjectContainer {

  /**
    * Stores the given MxObject in the cache, and register it to the given sessionId.
    */
  def store(sessionId: UUID, mxObject: IDravivoObject): Unit

  /**
    * Tries to get the objects whose MxId's are given from the cache.
    * Returns IDravivoObject in the cache, and null for all ids not in cache.
    */
  def fetchMany(sessionId: UUID, mxIds: java.util.List[IDravivoIdentifier]): java.util.List[IDravivoObject]

  /**
    * Tries to fetch the object with given MxId from the cache.
    * If it's not in the cache, null gets returned.
    */
  def fetch(sessionId: UUID, mxId: IDravivoIdentifier): IDravivoObject

  /**
    * Removes the given MxObject from the cache.
    * Does nothing when given object is not in cache.
    */
  def remove(sessionId: UUID, mxId: IDravivoIdentifier): Unit

  /**
    * Clears the in-memory cache, and releases other resources where appropriate.
    */
  def removeCache(sessionId: UUID): Unit

  /**
    * Gets a list of mxIds of the objects in the cache.
    * Implementations that don't keep track of this may return an empty list.
    */
  def getMxIds(sessionId: UUID): java.util.List[IDravivoIdentifier]

  /**
   * Takes no session id, so it cannot be limited to one session like the operations above.
   */
  def calculateStatistics: CacheStatistics
  /**
   * The keys are Strings, whereas the per-session methods above take UUIDs.
   */
  def getSessionStatistics: Map[String, CacheSessionStatistics]

}

/**
 * Adds no members; only types declared as MxObjectCache count as one, even if they implement every
 * container method.
 */
trait MxObjectCache extends InMemoryMxObjectContainer {}
