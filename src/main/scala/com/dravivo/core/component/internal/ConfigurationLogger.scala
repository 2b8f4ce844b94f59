/*
 * Logs the storage service and whether clustering is on, at info level.
 */
package com.dravivo.core.component.internal

import com.dravivo.logging.ILogNode
import com.dravivo.storage.StorageService

private[internal] trait ConfigurationLogger {
  def logConfiguration(logger: ILogNode, storageService: StorageService, isClustered: Boolean): Unit = {
    logger.info("Storage service: " + storageService)
    // Turns the flag into a readable word for the log.
    val clusteredEnabled = if (isClustered) "enabled" else "disabled"
    logger.info(s"Clustering is $clusteredEnabled")
  }
}
