/*
 * Builds a cache report from per-session statistics kept by the monitoring service. Each session
 * contributes its identifiers, which are counted by object type both per user and across all
 * sessions. The session manager is used only to turn session ids into user names.
 */
package com.dravivo.core.action.admin.monitoring

import java.util.UUID

import com.dravivo.core.action.admin.RuntimeAdminAction
import com.dravivo.core.component.{ LocalComponent, MxRuntime }
import com.dravivo.core.conf.AdminActionConstants
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import org.json.{ JSONArray, JSONObject }

class CacheStatisticsAction(val component: LocalComponent, mxRuntime: MxRuntime) extends RuntimeAdminAction(mxRuntime) {
  this.setName(AdminActionConstants.CACHE_STATISTICS)

  def call(params: JSONObject): JSONObject = {
    val cacheInformation = new JSONObject()
    val userArray = new JSONArray()
    val statisticsById = component.monitoringService.getSessionStatistics
    val sessionManager = component.sessionManager()
    for ((id, statistics) <- statisticsById) {
      // Ids are parsed as UUIDs, so a malformed id throws IllegalArgumentException and aborts the
      // whole report.
      val session = sessionManager.getSessionById(UUID.fromString(id))
      // A session the manager no longer knows returns null here and is reported as "unknown".
      val userName = Option(session).map(_.getUser).map(_.getName).getOrElse("unknown")
      // Sessions with no cached objects are left out of user_totals.
      if (statistics.totalCount > 0) {
        val userObject = new JSONObject()
        userObject.put("user_name", userName)
        userObject.put("total_count", statistics.totalCount)
        userObject.put("amounts_per_type", getAmountPerType(statistics.identifiers))
        userArray.put(userObject)
      }
    }
    // Totals count the identifiers of every session, including those skipped in user_totals above.
    val totals = getAmountPerType(statisticsById.flatMap(_._2.identifiers).toList)
    cacheInformation.put("totals", totals)
    cacheInformation.put("user_totals", userArray)
    cacheInformation
  }

  private def getAmountPerType(identifiers: List[IDravivoIdentifier]): JSONObject = {
    val amountsPerType = new JSONObject()
    identifiers.foreach { identifier =>
      val `type` = identifier.getObjectType
      // optInt yields 0 for a type not seen yet; for types A, A, B the result is {"A":2,"B":1}.
      val count = amountsPerType.optInt(`type`)
      amountsPerType.put(`type`, count + 1)
    }
    amountsPerType
  }
}
