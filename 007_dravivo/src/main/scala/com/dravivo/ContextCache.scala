/*
 * Akka actor that owns one Ehcache cache named after its UUID, creating it on construction and
 * removing it on stop. It answers store, fetch, fetch-many, remove and key-listing messages
 * against that cache. Both fetch paths use quiet reads (getQuiet, which leaves access statistics
 * untouched) for recursive lookups and normal reads otherwise, and go through findObject, which
 * turns a missing element into None.
 */
package com.dravivo

import java.util.UUID

import akka.actor.Actor
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}
import net.sf.ehcache.{Cache, CacheManager, Element}
import scala.collection.JavaConverters._

class ContextCache(uuid: UUID, manager: CacheManager, logNode: ILogNode) extends Actor {
  // The cache has to be added before the next line looks it up by this name, or getCache would
  // return null.
  manager.addCache(uuid.toString)
  private val cache: Cache = manager.getCache(uuid.toString)

  def getCache: Cache = {
    cache
  }

  // Only its own cache: the manager actor may already have removed it and a new cacher added one
  // by the same name.
  override def postStop(): Unit = {
    if (manager.getCache(uuid.toString) eq cache) manager.removeCache(uuid.toString)
  }

  def findObject(identifier: IDravivoIdentifier, function: IDravivoIdentifier => Element): Option[IDravivoObject] = {
    val element: Element = function(identifier)
    if (element != null) {
      Some(element.getObjectValue.asInstanceOf[IDravivoObject])
    } else {
      None
    }
  }

  /**
   * Misses stay in the result as null so each slot lines up with its identifier.
   */
  def findObjects(identifiers: Seq[IDravivoIdentifier], recursive: Boolean): Seq[IDravivoObject] = {
    identifiers.map(identifier =>
      findObject(identifier, if (recursive) {
        cache.getQuiet
      } else {
        cache.get
      }).orNull
    )
  }

  def receive: PartialFunction[Any, Unit] = {
    case StoreMessage(_, mxObject) =>
      cache.put(new Element(mxObject.getId, mxObject))

    case Fetch(id, identifier, recursive) =>
      sender ! FetchResponse(findObject(identifier, if (recursive) {
        cache.getQuiet
      } else {
        cache.get
      }))

    case FetchMany(id, identifiers, recursive) =>
      // The nulls from misses are dropped here, so the list can be shorter than the identifiers
      // asked for.
      sender ! FetchManyResponse(Option(findObjects(identifiers, recursive).filter(p => p != null).asJava))

    case RemoveMessage(_, mxId) =>
      cache.remove(mxId)

    case GetMxIds(uuid) =>
      sender ! GetMxIdsResponse(Option(cache.getKeys))

    case any: Any =>
      logNode.warn(self + " received unknown message " + any)
  }
}
