/*
 * Reports session state statistics by running OQL queries against System.State with security
 * checks turned off. Both queries keep only the newest row, the highest Id, for each object and
 * session pair, and then drop any that is marked removed. getSessionStatistics groups the object
 * ids of those rows by session, while calculateStatistics only counts them. Each public call first
 * builds a new context from the core.
 */
package com.dravivo.core.state.internal

import java.util.UUID

import com.dravivo.core.state.SessionStateMonitoring
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.core.component.ICore
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow
import com.dravivo.core.objectmanagement.DravivoIdentifier
import com.dravivo.core.state.SessionStateMonitoring._
import com.dravivo.systemwideinterfaces.core.IContext

import scala.collection.JavaConverters._

class ExternalSessionStateMonitoring(core: ICore) extends SessionStateMonitoring {

  override def getSessionStatistics: Map[String, SessionStatistics] = {
    val context = createContext(core)

    readIdentifiersPerSession(context)
      .map({
        case IdentifiersPerSession(sessionId, identifiers) =>
          // The map key is the session UUID as text, and the count is the length of the list, so a
          // session with two live objects maps to both identifiers and 2.
          sessionId.toString -> new SessionStatistics(identifiers, identifiers.size)
      }).toMap
  }

  override def calculateStatistics: StateStatistics = {
    val context = createContext(core)

    new StateStatistics(readTotalAmountOfIdentifiers(context))
  }

  case class IdentifiersPerSession(sessionId: UUID, identifiers: List[IDravivoIdentifier])

  private def readIdentifiersPerSession(context: IContext): List[IdentifiersPerSession] = {
    val oqlRequest = core.createOQLTextGetRequest

    // The correlated subquery picks MAX(Id) per ObjectId and SessionId. An object stored three
    // times in one session therefore counts once, by its latest row, and if that row has Removed
    // set it is left out.
    oqlRequest.setQuery("SELECT MainState.SessionId, MainState.ObjectId\n" +
      "           FROM System.State As MainState\n" +
      "           WHERE\n" +
      "               MainState.Id=(SELECT MAX(StateInt.Id)\n" +
      "                             FROM System.State as StateInt\n" +
      "                             WHERE\n" +
      "                                MainState.ObjectId = StateInt.ObjectId\n" +
      "                                and MainState.SessionId = StateInt.SessionId)\n" +
      "               and MainState.Removed='false'")

    oqlRequest.setSecurityDisabled(true)

    // pairs of (session id, object id), grouped per session
    core.retrieveOQLDataTable(context, oqlRequest)
      .asScala
      .map((dataRow: IDataRow) =>
        (UUID.fromString(dataRow.getValue(context, StateEntityFields.SessionId).asInstanceOf[String]),
          dataRow.getValue(context, StateEntityFields.ObjectId).asInstanceOf[Long])
      )
      .groupBy(_._1).map({ case (sessionId, pairs) =>
        // Ids are wrapped as identifiers using the component of the context's session; a session
        // with no live rows gets no entry.
        IdentifiersPerSession(sessionId, pairs.map({case (_, id) => new DravivoIdentifier(context.getSession.getComponent, id)}).toList)
      }).toList
  }

  private def readTotalAmountOfIdentifiers(context: IContext): Long = {
    val oqlRequest = core.createOQLTextGetRequest

    oqlRequest.setQuery("SELECT Count(MainState.Id) as TotalAmount\n" +
      "           FROM System.State As MainState\n" +
      "           WHERE\n" +
      "               MainState.Id=(SELECT MAX(StateInt.Id)\n" +
      "                             FROM System.State as StateInt\n" +
      "                             WHERE\n" +
      "                                MainState.ObjectId = StateInt.ObjectId\n" +
      "                                and MainState.SessionId = StateInt.SessionId)\n" +
      "               and MainState.Removed='false'")

    oqlRequest.setSecurityDisabled(true)

    // The count query yields one row, whose TotalAmount column is the result.
    core.retrieveOQLDataTable(context, oqlRequest)
      .asScala
      .head
      .getValue(context, "TotalAmount")
  }
}
