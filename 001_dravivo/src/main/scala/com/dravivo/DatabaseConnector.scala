/*
 * Opens the first JDBC connection for the configured data store and records the outcome in a
 * ConnectionReport. checkDatabase seeds the report, opens the connection through connectWithRetry
 * and closes it afterwards. A missing database becomes a flag on the report instead of an
 * exception. Each SQLException is classified by matching its vendor code and SQLState against
 * rules from the DatabaseDialect, which is chosen once at construction from the configured
 * database type.
 */
package com.dravivo

import java.sql.{Connection => JDBCConnection, SQLException}

import com.google.common.collect.Lists
import com.dravivo.connectionbus.{ConnectionBusNoDBExistRuntimeException, ConnectionBusRuntimeException}
import com.dravivo.logging.{ILogManager, ILogNode}

import scala.util.{Failure, Success, Try}

/**
 * retryDelay is the pause in milliseconds that Thread.sleep waits between connection attempts.
 */
class DatabaseConnector(context: ConnectionProvider, manager: ILogManager, retryDelay: Long) {

  private val logNode: ILogNode = manager.getLogNode(LogNames.DatabaseConnector)
  private val config: ConnectionSettings = context.getDataStore
  private val dialect: DatabaseDialect = DatabaseDialect.fromType(getConfig.getSettings.getDatabaseType)

  def getContext: ConnectionProvider = context
  def getLogNode: ILogNode = logNode
  def getConfig: ConnectionSettings = config
  def getDialect: DatabaseDialect = dialect

  def checkDatabase: ConnectionReport = {

    val list = Lists.newArrayList[ReportSection]()
    val report : ConnectionReport = new ConnectionReport(list, getConfig.getQueryRenderer)

    report.addSection(ConnectionReport.Header)
    report.addSection(getConfig.getSettings.getQueryRenderer)

    try {
      val connection: JDBCConnection = openConnection
      try {
        ConnectionRunner.run(connection, _: (JDBCConnection => Unit))
      } finally {
        connection.close()
      }
    } catch {
      // Only the missing-database case is caught here. Any other failure from connecting or
      // running propagates to the caller, and no report is returned.
      case _: ConnectionBusNoDBExistRuntimeException =>
        report.setMissingDatabase(true)
    }

    report
  }

  private def openConnection: JDBCConnection = {
    getLogNode.debug("Trying to create initial database connection...")
    connectWithRetry(getContext.getConnection())
  }

  // retries as long as the failure is retryable or transient
  private def connectWithRetry[C](function: => C): C = {
    // function is by-name, so each recursive call re-evaluates it and asks the provider for a
    // fresh connection. The missing-database rule is tested first, so an error that matches it and
    // also a retry rule fails at once. Attempts continue with no limit while failures keep
    // matching the retryable or transient rule.
    Try(function) match {
      case Success(value) => value
      case Failure(e: SQLException) if isMissingDatabase(e) => throw new ConnectionBusNoDBExistRuntimeException(getConfig.getSettings.getQueryRenderer)
      case Failure(e: SQLException) if isRetryable(e) || isTransient(e) => waitBeforeRetry(); connectWithRetry(function)
      case Failure(e: SQLException) => wrapInitError(e)
      case Failure(e: Throwable) => throw e
    }
  }

  /**
   * This always throws. The dialect's description is appended after a space, or left out when it
   * returns null.
   */
  def wrapInitError(e: SQLException): Nothing = {
    val base: String = "Error on initializing database connection."
    val detail: String = getDialect.describeError(e.getErrorCode, e.getSQLState)
    val message: String = if (detail == null) base else base + " " + detail
    throw new ConnectionBusRuntimeException(message, e)
  }

  def waitBeforeRetry(): Unit = {
    getLogNode.warn("Cannot create database connection.")
    try {
      Thread.sleep(retryDelay)
    } catch {
      case e: InterruptedException =>
        // This restores the interrupt flag. The throw happens outside the Try in connectWithRetry,
        // so it ends the retry loop.
        Thread.currentThread().interrupt()
        throw new RuntimeException("Interrupted while waiting to retry database connection.", e)
    }
  }

  private def isTransient(e: SQLException): Boolean = matchesRule(e, getDialect.getTransientRule)
  private def isRetryable(e: SQLException): Boolean = matchesRule(e, getDialect.getRetryableRule)
  private def isMissingDatabase(e: SQLException): Boolean = matchesRule(e, getDialect.getMissingDatabaseRule)

  def matchesRule(e: SQLException, rule: ErrorCodeRule): Boolean = {
    // The vendor error code and the SQLState must both be equal. A null rule means the dialect
    // defines no such case, so it never matches.
    rule != null && rule.errorCode == e.getErrorCode && rule.sqlState == e.getSQLState
  }
}

/**
 * Each factory method forwards to DatabaseConnectorFactory.
 */
object DatabaseConnector {
  def getDefaultRetryDelay: Long = DatabaseConnectorFactory.getDefaultRetryDelay
  def create(provider: ConnectionProvider, manager: ILogManager): DatabaseConnector = DatabaseConnectorFactory.create(provider, manager)
  def createWithDelay(provider: ConnectionProvider, manager: ILogManager, delay: Long): DatabaseConnector = DatabaseConnectorFactory.createWithDelay(provider, manager, delay)
}
