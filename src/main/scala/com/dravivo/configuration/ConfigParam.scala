package com.dravivo.configuration

/**
 * A configuration setting, named by its key (e.g. "com.dravivo.core.IsClustered").
 */
case class ConfigParam(key: String)
