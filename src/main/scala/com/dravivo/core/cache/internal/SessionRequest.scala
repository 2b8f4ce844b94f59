/*
 * Sealed, so any subtype must be declared in this same source file.
 */
package com.dravivo.core.cache.internal

import java.util.UUID

sealed trait SessionRequest {
  def sessionId: UUID
}
