/*
 * Holds the configuration key and default name for the session cookie.
 */
package com.dravivo.core.conf

object ConfigurationConstants {
  val SessionIdCookieNameKey = "com.dravivo.core.SessionIdCookieName"
  val SessionIdCookieNameDefaultValue = "XASSESSIONID"
}
