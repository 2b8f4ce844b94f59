/*
 * Builds an admin JSON report of cached objects per session. Each monitored session with a nonzero
 * count adds its user's name, total count and per-type counts to "user_totals", and "totals" holds
 * combined per-type counts. The user name falls back to "unknown" when the session lookup yields
 * null.
 */
package com.dravivo.core.action.admin

import java.util.UUID

import com.dravivo.core.component.{LocalComponent, MxRuntime}
import com.dravivo.core.conf.AdminActionConstants
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import org.json.{JSONArray, JSONObject}

class CacheStatisticsAction(val component: LocalComponent, mxRuntime: MxRuntime) extends RuntimeAdminAction(mxRuntime) {
  setName(AdminActionConstants.CACHE_STATISTICS)

  def call(params: JSONObject): JSONObject = {
      val cacheInformation = new JSONObject()
      val userArray = new JSONArray

      val statisticsById = component.monitoringService.getSessionStatistics
      val sessionManager = component.sessionManager()

      for ((id, statistics) <- statisticsById) {
        // Statistic keys must be UUID strings; otherwise UUID.fromString throws
        // IllegalArgumentException and the whole report fails.
        val session = sessionManager.getSessionById(UUID.fromString(id))
        val userName = Option(session).map(_.getUser).map(_.getName).getOrElse("unknown")
        if (statistics.totalCount > 0) {
          val userObject = new JSONObject()
          userObject.put("user_name", userName)
          userObject.put("total_count", statistics.totalCount)
          userObject.put("amounts_per_type", getAmountPerType(statistics.identifiers))
          userArray.put(userObject)
        }
      }

      // Totals take identifiers from every session, including sessions left out of user_totals
      // because their count is zero.
      val totals = getAmountPerType(statisticsById.flatMap(_._2.identifiers).toList)
      cacheInformation.put("totals", totals)
      cacheInformation.put("user_totals", userArray)

      cacheInformation
    }

  private def getAmountPerType(identifiers : List[IDravivoIdentifier]): JSONObject = {
    val amountsPerType = new JSONObject()
    for (identifier <- identifiers) {
      val objectType = identifier.getObjectType
      // optInt yields 0 for a type not yet seen, so identifiers of types A, A, B give
      // {"A":2,"B":1}.
      val count: Integer = amountsPerType.optInt(objectType)
      amountsPerType.put(objectType, count+1)
    }

    amountsPerType
  }

}
