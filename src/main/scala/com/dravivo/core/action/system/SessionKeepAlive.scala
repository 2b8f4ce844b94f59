/*
 * Writes newer last-active times of sessions queued for keep-alive back to storage. It takes the
 * session manager's queued objects, loads their stored copies by id, and commits only the local
 * objects whose last-active date is later than the stored one. Any exception is logged rather than
 * rethrown.
 */
package com.dravivo.core.action.system

import java.util

import com.dravivo.core.component.ICore
import com.dravivo.core.session.SessionManager
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.SystemModuleConstants
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

object SessionKeepAlive {
  def keepAlive(context : IContext, sessionManager : SessionManager, core : ICore, logger : ILogNode) {
    val t = Try {
      // toMap keeps one object per id, so duplicate ids end up as the last one seen.
      val localSessionsToBeKeptAlive: Map[IDravivoIdentifier, IDravivoObject] = sessionManager.getSessionsToBeKeptAliveAndClearCurrentEntries.asScala.map(obj => obj.getId -> obj).toMap

      val dbSessions = core.retrieveIdList(context, new util.ArrayList(localSessionsToBeKeptAlive.keys.toList.asJava))
      val dbSessionsById: Map[IDravivoIdentifier, IDravivoObject] = dbSessions.asScala.map(obj => obj.getId -> obj).toMap

      def lastActive(obj: IDravivoObject): util.Date = obj.getValue(context, SystemModuleConstants.SESSION_LASTACTIVE)

      // Update lastActive of session which is already submitted to the database
      val sessionsToKeepAlive: Iterable[IDravivoObject] = for {
        key <- localSessionsToBeKeptAlive.keys
        // Ids with no stored copy yield nothing, so sessions not yet in storage are never
        // committed here.
        dbObj <- dbSessionsById.get(key)
        // A local 10:05 against a stored 10:00 is committed; equal times are skipped because after
        // is strict.
        localObj <- localSessionsToBeKeptAlive.get(dbObj.getId) if lastActive(localObj) after lastActive(dbObj)
      } yield localObj

      core.commit(context, new util.ArrayList(sessionsToKeepAlive.toList.asJava))
    }
    // The caller gets no result or exception either way.
    t match {
      case Success(_) => // ignore
      case Failure(ex) => logger.error("Failed to set last update for sessions which should be kept alive", ex);
    }
  }
}
