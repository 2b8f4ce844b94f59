/*
 * Counts handled requests in an AtomicInteger and records when the latest one arrived; the date
 * starts at construction time.
 */
package com.dravivo.externalinterface.connector

import java.util._
import java.util.concurrent.atomic.AtomicInteger

class RequestHandlerStatistics {
  
  private val count = new AtomicInteger(0)
  private var lastRequestDate = new Date();
  
  def updateStatisticsForRequest {
    count.getAndIncrement()
    lastRequestDate = new Date()
  }
  
  def getCountOfRequests = count.get()
  
  def getLastRequestDate = lastRequestDate
}
