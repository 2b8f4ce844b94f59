/*
 * Keeps each session's objects in Redis in two steps: a set named by the session id holds the
 * object ids, and each object's JSON sits under a "sessionId:objectId" key. Load reads that set,
 * builds the keys, fetches them together and deserializes each value. Save adds changed ids to the
 * set and writes their JSON, then removes deleted keys and ids. Delete drops the object keys, the
 * id set and the registry entry. A shared registry set of current sessions, filled on save, drives
 * both statistics methods, and every call borrows a client from a pool built from the
 * configuration.
 */
package com.dravivo.core.state.internal.redis

import java.util.UUID

import com.dravivo.core.component.LocalComponent
import com.dravivo.core.conf.MxRuntimeConfiguration
import com.dravivo.core.objectmanagement.{JsonToMxObject, DravivoIdentifier, MxObjectToJson}
import com.dravivo.core.state.{ExternalSessionState, SessionStateMonitoring, SessionStateStore, State}
import com.dravivo.core.state.SessionStateMonitoring._
import com.dravivo.logging.ILogNode
import org.json.JSONObject

import RedisOps._

class Redis2StepMapSessionStateStore(
  config: MxRuntimeConfiguration,
  component: LocalComponent,
  serializer: MxObjectToJson,
  deserializer: JsonToMxObject
)
  extends SessionStateStore with SessionStateMonitoring {

  import com.dravivo.core.component.ICore
  import com.redis.RedisClient

  /**
   * Name of the registry set of session ids: save adds to it, delete removes from it, and both
   * statistics methods read it.
   */
  val CurrentSessions = "__current_sessions__"
  val redisClients = createRedisClientPool(config)
  val core: ICore = component.core
  val logger: ILogNode = core.getLogger("ExternalSessionStateStore")
  logger.info("Using Redis 2 Step Map ExternalSessionStateStore")

  def load(sessionId: UUID): State = redisClients.withClient { client =>
    val mxIds = client.smembers(sessionId.toString()).getOrElse(Set.empty)
    // Set members arrive as Options; flatten drops empty ones, so session s with member 42 gives
    // key "s:42".
    val keys = mxIds.flatten.map(mxId => s"$sessionId:$mxId").toList

    val contents = client.mGet(keys)

    val mxObjs = contents.map { c =>
      // Each object is rebuilt with a fresh system context and then keyed by its own id.
      val mxObj = deserializer.toMxObject(new JSONObject(c), core.createSystemContext())
      mxObj.getId -> mxObj
    }.toMap

    new ExternalSessionState(sessionId, mxObjs)
  }

  def delete(sessionId: UUID): Unit = redisClients.withClient { client =>

    val mxIds = client.smembers(sessionId.toString()).getOrElse(Set.empty)
    val keys = mxIds.flatten.toList.map(mxId => s"$sessionId:$mxId")

    client.mDel(keys)
    // The id set is read first, so it must outlive the object keys until they are removed.
    client.del(sessionId.toString())
    client.srem(CurrentSessions, sessionId.toString())
  }

  def save(state: State): Unit = redisClients.withClient { client: RedisClient =>
    def toKey(sessionId: String, mxId: com.dravivo.systemwideinterfaces.core.IDravivoIdentifier)
    = s"$sessionId:${mxId.toLong.toString}"
    def mxIdStrings(mxIds: List[com.dravivo.systemwideinterfaces.core.IDravivoIdentifier]) = mxIds.map(mxId => mxId.toLong().toString())

    state match {
      case state: ExternalSessionState => {
        val sessionId = state.sessionId.toString
        // The session is registered even when it has no changes, so statistics still list it.
        client.sadd(CurrentSessions, sessionId)

        val (changes, deletes) = state.changes

        val context = core.createSystemContext()

        // We always use toLong.toString as representation
        val objUpdates = changes.map(mxobj => mxobj.getId -> serializer.toJson(mxobj, context).toString()).toMap
        
        // Apply changes
        val mxIdsToUpdate: List[String] = mxIdStrings(objUpdates.keySet.toList)
        client.msadd(sessionId, mxIdsToUpdate)
        val kvs: List[(String, String)] = objUpdates.map {
          case (k, v) =>
            toKey(sessionId, k) -> v
        }.toList
        client.mSet(kvs)

        // Apply deletes
        val keysToDel = deletes.map { d => toKey(sessionId, d) }
        client.mDel(keysToDel)

        val mxIdsToDel = mxIdStrings(deletes)
        client.msrem(sessionId, mxIdsToDel)
      }
      case _ =>
        // States of any other type are not stored; only a warning is logged.
        logger.warn(s"Saving state of unexpected type ${state.getClass}")
    }
  }

  def getSessionStatistics: Map[String, SessionStatistics] = redisClients.withClient { client =>
    val sessionIds = client.smembers(CurrentSessions).getOrElse(Set.empty)

    (for {
      sessionId <- sessionIds.flatten
    } yield {
      // Each registry entry is itself the key of a session's id set, and each member becomes a
      // DravivoIdentifier.
      val mxIds = client.smembers(sessionId).getOrElse(Set.empty).flatten.map(new DravivoIdentifier(component, _))

      sessionId -> SessionStatistics(mxIds.toList, mxIds.size)
    }).toMap
  }

  def calculateStatistics: StateStatistics = redisClients.withClient { client =>
    val sessionIds = client.smembers(CurrentSessions).getOrElse(Set.empty)

    val amount = (for {
      sessionId <- sessionIds.flatten.toList
    } yield {
      // A missing set counts as 0, so the sum is the total number of object ids across all
      // registered sessions.
      client.scard(sessionId).getOrElse(0L)
    }).sum

    StateStatistics(amount)
  }
}
