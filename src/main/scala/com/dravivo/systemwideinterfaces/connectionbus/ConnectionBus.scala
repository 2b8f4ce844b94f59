/*
 * Declares the contract of the layer between the object model and a JDBC database: preparing and
 * synchronizing the schema with DDL commands, handing out ids and connections, building typed get
 * and store requests and running them through doRequest, streaming BinaryData attributes,
 * controlling transactions and savepoints, and mapping meta objects to table and column names.
 * Only initializeConnectionManager has a body here, and it is empty, so every other member must be
 * supplied by an implementation.
 */
package com.dravivo.systemwideinterfaces.connectionbus

import java.io.InputStream
import java.sql.Connection
import java.util
import java.util.UUID

import com.dravivo.core.component.{ICore, LocalComponent}
import com.dravivo.core.conf.Configuration
import com.dravivo.connectionbus.ConnectionBusException
import com.dravivo.systemwideinterfaces.DravivoException
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.{CurrentSQLCommand, DatabaseSynchronizationInformation, SQLCommand}
import com.dravivo.systemwideinterfaces.connectionbus.requests._
import com.dravivo.systemwideinterfaces.connectionbus.requests.types._
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject, IMetaPrimitive}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

trait ConnectionBus {
  def validateLocalComponent(localComponent: LocalComponent): DatabaseSynchronizationInformation

  /**
   * Declares ConnectionBusException so Java callers must catch it; the one-argument overload
   * declares DravivoException instead.
   */
  @throws(classOf[ConnectionBusException])
  def executeDDLCommands(core: ICore, dbSynchronizationInformation: DatabaseSynchronizationInformation): Unit

  def getInitialDatabaseCommands(configuration: Configuration): java.util.List[SQLCommand]

  def createDatabase: Unit

  // Does nothing unless overridden.
  def initializeConnectionManager(dataStoreConfiguration: JDBCDataStoreConfiguration): Unit = {}

  def initializeConnection: DatabaseSynchronizationInformation

  def initialize(): Unit

  def shutdown(): Unit

  def getDbSynchronizationInformation: DatabaseSynchronizationInformation

  /**
   * Unlike the two-argument overload, this one declares DravivoException, so Java callers handle
   * that type here instead.
   */
  @throws(classOf[DravivoException])
  def executeDDLCommands(core: ICore): Unit

  def getCurrentDDLCommand: CurrentSQLCommand

  /**
   * The map values are java.lang.Short rather than Scala Short because a java.util.Map can hold
   * only reference types.
   */
  def getEntityIdsByUUID: util.Map[UUID, java.lang.Short]

  /**
   * Gets a new long id for the given entity.
   */
  def newIdentifier(entityId: Short): Long

  def startHsqldbGUI: Unit

  def getStatistics: ConnectionBusStatistics

  /**
   * Declared with empty parentheses, unlike most accessors here, so callers may write either
   * getConnection() or getConnection.
   */
  def getConnection(): Connection

  def createRetrievalSchema: IRetrievalSchema

  def createMetaAssociationSchema(metaassociationName: String, retrievalSchema: IRetrievalSchema): IMetaAssociationSchema

  def createIdentifierGetRequest: IIdentifierGetRequest

  def createLimitedXPathTextGetRequest: IXPathTextGetRequest

  def createXPathTextGetRequest: IXPathTextGetRequest

  def createOQLTextGetRequest: IOQLTextGetRequest

  /**
   * Returns the general IGetRequest rather than a specific request subtype, so the result is run
   * through the get overload of doRequest.
   */
  def createAutoNumberNextValueGetRequest(metaprimitive: IMetaPrimitive): IGetRequest

  def createStoreRequest(storeType: StoreType): IStoreRequest

  /**
   * The two doRequest overloads are chosen at compile time from the request's static type, so a
   * request typed only by a common supertype matches neither.
   */
  @throws(classOf[ConnectionBusException])
  def doRequest(context: IContext, request: IGetRequest): IDataSet

  @throws(classOf[ConnectionBusException])
  def doRequest(context: IContext, request: IStoreRequest): Unit

  /**
   * Retrieve the content of a BinaryData attribute.
   *
   * @param context       IContext
   * @param parentObject  IDravivoObject
   * @param primitiveName String
   * @return the binary data
   */
  def retrieveBinaryField(context: IContext, parentObject: IDravivoObject, primitiveName: String): InputStream

  /**
   * Commit the binary data of a BinaryData attribute to the database.
   */
  def commitBinaryField(context: IContext, parentObject: IDravivoObject, primitiveName: String, inputStream: InputStream, length: Long): Unit

  /**
   * Transaction and savepoint support.
   */
  def addSavepoint(transactionId: UUID, savepointId: UUID): Unit

  /**
   * Savepoints are addressed by the pair of transaction UUID and savepoint UUID, the same pair
   * passed to addSavepoint.
   */
  def removeSavepoint(transactionId: UUID, savepointId: UUID): Unit

  def rollbackSavepoint(transactionId: UUID, savepointId: UUID): Unit

  def commitTransaction(transactionId: UUID): Unit

  def rollbackTransaction(transactionId: UUID): Unit

  /**
   * Overloaded on IMetaObject and IMetaAssociation, so a literal null argument does not compile
   * without a type ascription.
   */
  def getDatabaseTableName(metaobject: IMetaObject): String

  def getDatabaseTableName(metaassociation: IMetaAssociation): String

  def getDatabaseColumnName(metaprimitive: IMetaPrimitive): String

  def getDatabaseParentColumnName(metaassociation: IMetaAssociation): String

  def getDatabaseChildColumnName(metaassociation: IMetaAssociation): String
}
