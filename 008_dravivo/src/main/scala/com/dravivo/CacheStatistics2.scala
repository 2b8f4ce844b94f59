/*
 * Admin command that reports object cache usage as JSON, grouped by object type. It reports under
 * "totals" for all sessions together and under "user_totals" per session, labelled with the
 * session user's name.
 */
package com.dravivo

import java.util.UUID

import com.dravivo.core.component.{LocalComponent, MxRuntime}
import com.dravivo.core.conf.AdminActionConstants
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import org.json.{JSONArray, JSONObject}

class CacheStatistics2(component: LocalComponent, runtime: MxRuntime) extends AdminCommand(runtime) {
  setName(AdminActionConstants.CACHE_STATISTICS)

  override def handle(request: JSONObject): JSONObject = {
    val result = new JSONObject()
    val array: JSONArray = new JSONArray()
    val sessionStatistics = getComponent.mxObjectCache().getSessionStatistics
    val manager = getComponent.sessionManager()
    for {
      (sessionId, statistics) <- sessionStatistics
    } {
      // UUID.fromString throws IllegalArgumentException for a malformed session id, which aborts
      // the whole report.
      val sessionById = manager.getSessionById(UUID.fromString(sessionId))
      // A session the manager cannot find (null) is reported as "unknown".
      val userName = Option(sessionById).map(session => session.getUser).map(user => user.getName).getOrElse("unknown")
      // Sessions with no cached objects are left out of user_totals.
      if (statistics.totalCount() > 0) {
        val obj = new JSONObject()
        obj put("user_name", userName)
        obj put("total_count", statistics.totalCount())
        obj put("amounts_per_type", countByType(statistics.identifiers()))
        array put obj
      }
    }
    // Totals take identifiers from every session, regardless of the totalCount filter above.
    result put("totals", countByType(sessionStatistics.flatMap(tuple => tuple._2.identifiers()).toList))
    result put("user_totals", array)
    result
  }

  def getComponent: LocalComponent = component

  /**
   * optInt yields 0 for an absent key, so the first occurrence stores 1; for example, types [A, B,
   * A] give {A:2, B:1}.
   */
  def countByType(list: List[IDravivoIdentifier]): JSONObject = {
    val obj = new JSONObject()
    for {
      identifier <- list
    } {
      val objectType = identifier.getObjectType
      val count = obj.optInt(objectType)
      obj.put(objectType, count+1)
    }
    obj
  }
}
