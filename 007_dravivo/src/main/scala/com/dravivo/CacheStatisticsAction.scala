/*
 * An admin action that reports cached object counts from the component's object cache. For each
 * session with a positive total it emits the user name, the total and the counts per object type.
 * It also emits one per-type count over the identifiers of all sessions.
 */
package com.dravivo

import com.dravivo.core.cache.CacheSessionStatistics
import com.dravivo.core.component.{LocalComponent, MxRuntime}
import org.json.{JSONArray, JSONObject}
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.core.conf.AdminActionConstants

class CacheStatisticsAction(component: LocalComponent, runtime: MxRuntime) extends AdminAction(runtime) {
  setName(AdminActionConstants.CACHE_STATISTICS)

  def getComponent: LocalComponent = component

  def execute(json: JSONObject): JSONObject = {
    val result: JSONObject = new JSONObject()
    val array: JSONArray = new JSONArray()

    val statistics: Map[String, CacheSessionStatistics] = getComponent.mxObjectCache.getSessionStatistics

    val manager = getComponent.sessionManager()

    for ((sessionId, statistics) <- statistics) {
      val session = manager.getSessionById(java.util.UUID.fromString(sessionId))
      // A session that cannot be found, or that has no user, is reported as "unknown".
      val userName: String = Option(session).map(_.getUser).map(_.getName).getOrElse("unknown")

      // Sessions whose totalCount is zero are left out of user_totals.
      if (statistics.totalCount() > 0) {
        val obj = new JSONObject
        obj.put("user_name", userName)
        obj.put("total_count", statistics.totalCount())
        obj.put("amounts_per_type", countByObjectType(statistics.identifiers))
        array.put(obj)
      }
    }

    // Here statistics is the full map, not the loop variable. Sessions with types [A, B] and [A]
    // give totals {"A":2,"B":1}.
    result.put("totals", countByObjectType(statistics.flatMap(_._2.identifiers()).toList))
    result.put("user_totals", array)

    result
  }

  /**
   * optInt yields 0 for an absent key, so the first A gives 1. The list [A, A, B] ends as
   * {"A":2,"B":1}.
   */
  def countByObjectType(list: List[IDravivoIdentifier]): JSONObject = {
    val counts: JSONObject = new JSONObject

    for (identifier <- list) {
      val entityName = identifier.getObjectType
      val integer: Int = counts.optInt(entityName)
      counts.put(entityName, integer + 1)
    }

    counts
  }
}
