/*
 * Message asking the cache actor to discard everything held for a session.
 */
package com.dravivo

import java.util.UUID

case class RemoveCache(sessionId: UUID)
