package com.dravivo.core.action.user

import com.dravivo.core.component.LocalComponent
import com.dravivo.core.log.LogManagerConstants
import com.dravivo.core.objectmanagement.DravivoObject
import com.dravivo.core.objectmanagement.SchemeManager
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IIdentifierGetRequest
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBus
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression.SortDirection
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import scala.collection.JavaConverters._

/**
 * Mixers must supply getComponent so that it works during construction, because logger,
 * connectionBus and schemeManager below call it when the trait is initialized.
 */
trait Retriever {

  /**
   * Retrieves objects from the database.
   * @param context The context to use.
   * @param ids The identifiers of the objects to be retrieved from the database.
   * @param amount The maximum amount of objects retrieved.
   * @param offset The offset determining which objects are retrieved.
   * @param sort The order in which objects should be retrieved.
   * @return A list of DravivoObjects representing the requested objects.
   */
  protected def retrieveFromDatabase(context: IContext, ids: List[IDravivoIdentifier], amount: Long = -1L, offset: Long = -1L, sort: Map[String, String] = Map.empty): List[IDravivoObject] = {
    // An empty id list returns an empty list without logging.
    if (ids.isEmpty) {
      // When there are no ids, there is no need to do a request.
      return List[IDravivoObject]()
    }
    val request: IIdentifierGetRequest = connectionBus.createIdentifierGetRequest
    request.setResultType(ResultType.ENTITY)
    request.setRetrievalSchema(createRetrievalSchema(amount, offset, sort))
    // Every identifier goes into one request, so all objects are fetched in a single round trip.
    for (identifier <- ids) {
      request.addIdentifier(identifier)
    }
    var dataSet: IDataSet = connectionBus.doRequest(context, request)
    // Only a result with exactly one table yields objects; zero or several tables give an empty
    // list and a debug log line.
    return dataSet.getTables.size match {
      case 1 =>
        // When there is 1 table available after the request, the objects were retrieved successfully.
        buildObjects(context, dataSet).toList
      case _ =>
        // Otherwise retrieval failed due to security reasons.
        logger.debug("Objects could not be retrieved for security reasons.")
        List[IDravivoObject]()
    }
  }

  /**
   * Creates an IRetrievalSchema containing all the information needed to perform IIdentifierGetRequests.
   * @param amount The maximum amount of objects retrieved.
   * @param offset The offset determining which objects are retrieved.
   * @param sort The order in with objects need to be retrieved.
   * @return The created IRetrievalSchema object.
   */
  private def createRetrievalSchema(amount: Long, offset: Long, sort: Map[String, String]): IRetrievalSchema = {
    // Amount and offset are passed on unchanged, including the -1 defaults.
    var retrievalSchema: IRetrievalSchema = connectionBus.createRetrievalSchema
    retrievalSchema.setAmount(amount)
    retrievalSchema.setOffset(offset)
    // Sort expressions are added in the map's iteration order, which sets their priority.
    for ((name, direction) <- sort) {
      // Only the exact string "asc" sorts ascending; "ASC", "Asc" or any other value sorts
      // descending.
      val sortDirection = if (direction == "asc") SortDirection.ASC else SortDirection.DESC
      retrievalSchema.addSortExpression(name, sortDirection)
    }
    return retrievalSchema
  }

  /**
   * Builds DravivoObjects based on the provided context and dataSet.
   * @param context The context to use.
   * @param dataSet The dataset containing the required information.
   * @return The buffer of DravivoObjects.
   */
  private def buildObjects(context: IContext, dataSet: IDataSet): scala.collection.mutable.Buffer[DravivoObject] = {
    // Only the first table is read; retrieveFromDatabase calls this only when there is exactly
    // one.
    var table: IDataTable = dataSet.getTables.get(0)
    table.getRows.asScala.map((row: IDataRow) => {
      buildObject(context, row)
    })
  }

  /**
   * Builds a DravivoObject based on the provided context and row.
   * @param context The context to use.
   * @param row The row containing the required information.
   * @return The created DravivoObject.
   */
  private def buildObject(context: IContext, row: IDataRow): DravivoObject = {
    var mxObject: DravivoObject = schemeManager.getInstance(context, row)
    mxObject.setInitialState
    return mxObject
  }

  val logger: ILogNode = getComponent.core.getLogger(LogManagerConstants.CORE)
  val connectionBus: ConnectionBus = getComponent.connectionBus
  val schemeManager: SchemeManager = getComponent.schemeManager
  def getComponent: LocalComponent

}
