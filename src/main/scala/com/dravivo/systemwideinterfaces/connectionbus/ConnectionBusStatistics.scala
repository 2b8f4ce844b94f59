package com.dravivo.systemwideinterfaces.connectionbus

/**
 * Statistical information about performed database operations.
 */
trait ConnectionBusStatistics {
  /**
   * Every count is a Long; this trait offers no way to reset them.
   */
  def getSelectCount: Long

  def getInsertCount: Long

  def getUpdateCount: Long

  def getDeleteCount: Long

  def getTransactionCount: Long
}
