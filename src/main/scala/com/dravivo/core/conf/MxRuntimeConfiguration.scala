/*
 * Declares abstract runtime settings on top of the shared configuration: clustering, storage,
 * local file cleanup, session cookie, async action pool limits, and the state store with its Redis
 * connection.
 */
package com.dravivo.core.conf


trait MxRuntimeConfiguration extends com.dravivo.configuration.Configuration {

  def isClustered: Boolean

  def storageService: String

  def isLocalFileSystemCleaningEnabled: Boolean

  def localFileSystemCleaningTime: Int

  def sessionIdCookieName: String

  def asyncActionMaxPoolSize: Int

  def asyncActionMaxQueueSize: Int

  def stateStoreImplementation: String

  def redisHost: String

  def redisPort: Int

  def redisSecret: String

  def redisMaxConnections: Int
}
