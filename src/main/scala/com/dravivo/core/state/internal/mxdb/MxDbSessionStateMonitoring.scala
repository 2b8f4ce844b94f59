/*
 * Reports on session state held in System.State by running two OQL queries through the core, each
 * in a fresh context from createContext and with security disabled. Both queries keep only rows
 * that have the highest Id for their object and session pair and are not marked removed.
 * getSessionStatistics groups the object ids that remain by session, while calculateStatistics
 * only counts them.
 */
package com.dravivo.core.state.internal.mxdb

import java.util.UUID

import com.dravivo.core.component.ICore
import com.dravivo.core.objectmanagement.DravivoIdentifier
import com.dravivo.core.state.SessionStateMonitoring
import com.dravivo.core.state.SessionStateMonitoring.{SessionStatistics, StateStatistics}
import com.dravivo.core.state.internal.StateEntityFields
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier}

import scala.collection.JavaConverters._

class MxDbSessionStateMonitoring(core: ICore) extends SessionStateMonitoring {

  override def getSessionStatistics: Map[String, SessionStatistics] = {
    val context = createContext(core)
    readIdentifiersPerSession(context).map {
      case IdentifiersPerSession(sessionId, identifiers) =>
        // The map key is the UUID's string form, and the count always equals the length of the
        // identifier list.
        sessionId.toString -> SessionStatistics(identifiers, identifiers.size)
    }.toMap
  }

  override def calculateStatistics: StateStatistics = {
    val context = createContext(core)

    StateStatistics(readTotalAmountOfIdentifiers(context))
  }

  // Selects the latest, non-removed state entry per object and session
  private def readIdentifiersPerSession(context: IContext): List[IdentifiersPerSession] = {
    val oqlRequest = core.createOQLTextGetRequest
    oqlRequest.setQuery(
      """SELECT MainState.SessionId, MainState.ObjectId
           FROM System.State As MainState
           WHERE
               MainState.Id=(SELECT MAX(StateInt.Id)
                             FROM System.State as StateInt
                             WHERE
                                MainState.ObjectId = StateInt.ObjectId
                                and MainState.SessionId = StateInt.SessionId)
               and MainState.Removed='false'""")
    oqlRequest.setSecurityDisabled(true)

    core.retrieveOQLDataTable(context, oqlRequest).asScala
      .map { dataRow =>
        // SessionId comes back as text and is parsed here, so a malformed value throws
        // IllegalArgumentException and fails the whole call.
        val sessionId: UUID = UUID.fromString(dataRow.getValue[String](context, StateEntityFields.SessionId))
        val objectId: Long = dataRow.getValue(context, StateEntityFields.ObjectId)

        (sessionId, objectId)
      }
      .groupBy { case (sessionId, _) => sessionId }
      .map { case (sessionId, pairs) =>
          // Each object id is wrapped with the component of the context's session.
          val mxIds = pairs map { case (_, id) => new DravivoIdentifier(context.getSession.getComponent, id) }
          IdentifiersPerSession(sessionId, mxIds.toList)
      }
      .toList
  }

  private def readTotalAmountOfIdentifiers(context: IContext): Long = {
    val oqlRequest = core.createOQLTextGetRequest
    oqlRequest.setQuery(
      """SELECT Count(MainState.Id) as TotalAmount
           FROM System.State As MainState
           WHERE
               MainState.Id=(SELECT MAX(StateInt.Id)
                             FROM System.State as StateInt
                             WHERE
                                MainState.ObjectId = StateInt.ObjectId
                                and MainState.SessionId = StateInt.SessionId)
               and MainState.Removed='false'""")
    oqlRequest.setSecurityDisabled(true)

    // The aggregate query is expected to return a single row; head throws NoSuchElementException
    // if the table is empty.
    core.retrieveOQLDataTable(context, oqlRequest).asScala.head.getValue(context, "TotalAmount")
  }

  case class IdentifiersPerSession(sessionId: UUID, identifiers: List[IDravivoIdentifier])
}
