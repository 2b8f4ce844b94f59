/*
 * Wraps one Ehcache cache, named after this actor's UUID, and answers store, fetch, bulk-fetch,
 * remove and key-listing messages against it. Replies go back to the sender as response messages.
 * Both lookup paths unwrap elements through lookup.
 */
package com.dravivo

import java.util.UUID
import net.sf.ehcache.{CacheManager, Element}
import collection.JavaConverters._
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}
import com.dravivo.logging.ILogNode
import akka.actor.Actor

class CacheActor(uuid: UUID, cacheManager: CacheManager, val log: ILogNode) extends Actor {
  // The cache is registered first so that the next line can get it back by the same UUID-string
  // name.
  cacheManager.addCache(uuid.toString)
  val cache = cacheManager.getCache(uuid.toString)

  // Only its own cache: the router may already have removed it and a new cacher added one by the same name.
  override def postStop(): Unit = {
    if (cacheManager.getCache(uuid.toString) eq cache) cacheManager.removeCache(uuid.toString)
  }

  override def receive = {
    case msg: StoreMessage => cache.put(new Element(msg.dravivoObject.getId, msg.dravivoObject))
    case msg: Fetch =>
      // Quiet fetches use getQuiet, which in Ehcache reads the element without updating its access
      // statistics.
      val lookupFn: (IDravivoIdentifier => Element) = if (msg.quiet) cache.getQuiet else cache.get
      sender ! FetchResponse(lookup(msg.identifier, lookupFn))
    case msg: FetchMany =>
      // fetchMany returns null for each miss, and these are filtered out. The reply is always Some
      // and may hold fewer objects than were asked for, e.g. 3 ids with 1 miss give a list of 2.
      sender ! FetchManyResponse(Option(fetchMany(msg.identifiers, msg.quiet).filter(_ != null).asJava))
    case msg: RemoveMessage => cache.remove(msg.identifier)
    case msg: GetMxIds => sender ! GetMxIdsResponse(Option(cache.getKeys))
    case other => log.warn(s"$self received unknown message $other")
  }

  def lookup(identifier: IDravivoIdentifier, function: (IDravivoIdentifier => Element)): Option[IDravivoObject] = {
    val element: Element = function.apply(identifier)
    if (element != null) Some(element.getObjectValue.asInstanceOf[IDravivoObject]) else None
  }

  def fetchMany(identifiers: Seq[IDravivoIdentifier], quiet: Boolean): Seq[IDravivoObject] = {
    val lookupFn: (IDravivoIdentifier => Element) = if (quiet) cache.getQuiet else cache.get
    identifiers.map {
      identifier => lookup(identifier, lookupFn).orNull
    }
  }

}
