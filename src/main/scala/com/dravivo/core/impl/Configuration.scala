/*
 * Supplies the core runtime settings. Each key string is wrapped as a config parameter and paired
 * with its type and default in one mutable map, which the typed accessors read back. That map is
 * the shared state: anything that changes an entry's value there changes what the matching
 * accessor returns. Each accessor casts to the type it declares, so a value of another type fails
 * only when it is read, not when it is stored.
 */
package com.dravivo.core.impl

import com.dravivo.configuration._
import com.dravivo.core.conf.{ConfigurationConstants, MxRuntimeConfiguration}
import com.dravivo.logging.ILogNode

import scala.collection.mutable

class Configuration(_logger: ILogNode) extends MxRuntimeConfiguration {

  override val logger = _logger

  //KEYS
  private[impl] val IsClustered = ConfigTypes.asParam("com.dravivo.core.IsClustered")
  private[impl] val StorageServiceKey = ConfigTypes.asParam("com.dravivo.core.StorageService")
  private[impl] val IsLocalFileSystemCleaningEnabled = ConfigTypes.asParam("com.dravivo.core.localfilesystem.cleanup.orphans.isEnabled")
  private[impl] val LocalFileSystemCleaningTime = ConfigTypes.asParam("com.dravivo.core.localfilesystem.cleanup.orphans.time")
  /**
   * Uses the shared constant string rather than a literal, keeping this key and its default
   * together in ConfigurationConstants.
   */
  private[impl] val SessionIdCookieNameKey = ConfigTypes.asParam(ConfigurationConstants.SessionIdCookieNameKey)
  private[impl] val AsyncActionMaxPoolSize = ConfigTypes.asParam("com.dravivo.core.actionmanagement.async.MaxPoolSize")
  private[impl] val AsyncActionMaxQueueSize = ConfigTypes.asParam("com.dravivo.core.actionmanagement.async.MaxQueueSize")
  // State
  private[impl] val StateStoreImplementation = ConfigTypes.asParam("com.dravivo.core.state.Implementation")
  private[impl] val RedisHost  = ConfigTypes.asParam("com.dravivo.core.state.redis.Host")
  private[impl] val RedisPort  = ConfigTypes.asParam("com.dravivo.core.state.redis.Port")
  private[impl] val RedisSecret  = ConfigTypes.asParam("com.dravivo.core.state.redis.Secret")
  private[impl] val RedisMaxConnections = ConfigTypes.asParam("com.dravivo.core.state.redis.MaxConnections")

  /**
   * Defaults for every key: clustering and orphan cleanup are off, cleanup time is 24, the async
   * pool is 200 with a queue of 10, and state uses mxdb. The Redis host, port and secret have no
   * default and start as null.
   */
  override val config = mutable.Map[ConfigParam, ConfigValue](
    IsClustered -> ConfigValue(ConfigTypes.Boolean, right = false),
    StorageServiceKey -> ConfigValue(ConfigTypes.String, right = "com.dravivo.storage.localfilesystem"),
    IsLocalFileSystemCleaningEnabled -> ConfigValue(ConfigTypes.Boolean, right = false),
    LocalFileSystemCleaningTime -> ConfigValue(ConfigTypes.Int, right = 24),
    SessionIdCookieNameKey -> ConfigValue(ConfigTypes.String, right = ConfigurationConstants.SessionIdCookieNameDefaultValue),
    AsyncActionMaxPoolSize -> ConfigValue(ConfigTypes.Int, right = 200),
    AsyncActionMaxQueueSize -> ConfigValue(ConfigTypes.Int, right = 10),
    StateStoreImplementation -> ConfigValue(ConfigTypes.String, right = "mxdb"),
    RedisHost -> ConfigValue(ConfigTypes.String, right = null),
    RedisPort -> ConfigValue(ConfigTypes.Int, right = null),
    RedisSecret -> ConfigValue(ConfigTypes.String, right = null),
    RedisMaxConnections -> ConfigValue(ConfigTypes.Int, right = 50)
  )

  //IMPLEMENTATION
  override def isClustered = config(IsClustered).value.asInstanceOf[Boolean]
  /**
   * Each lookup uses Map.apply, so a key removed from config throws NoSuchElementException rather
   * than falling back to a default.
   */
  override def storageService = config(StorageServiceKey).value.asInstanceOf[String]
  override def isLocalFileSystemCleaningEnabled = config(IsLocalFileSystemCleaningEnabled).value.asInstanceOf[Boolean]
  override def localFileSystemCleaningTime = config(LocalFileSystemCleaningTime).value.asInstanceOf[Int]
  override def sessionIdCookieName = config(SessionIdCookieNameKey).value.asInstanceOf[String]
  override def asyncActionMaxPoolSize = config(AsyncActionMaxPoolSize).value.asInstanceOf[Int]
  override def asyncActionMaxQueueSize = config(AsyncActionMaxQueueSize).value.asInstanceOf[Int]
  override def stateStoreImplementation = config(StateStoreImplementation).value.asInstanceOf[String]
  override def redisHost = config(RedisHost).value.asInstanceOf[String]
  /**
   * With the null default, asInstanceOf[Int] unboxes to 0 instead of throwing, so an unset port
   * reads as 0.
   */
  override def redisPort = config(RedisPort).value.asInstanceOf[Int]
  override def redisSecret = config(RedisSecret).value.asInstanceOf[String]
  override def redisMaxConnections = config(RedisMaxConnections).value.asInstanceOf[Int]
}
