/*
 * Message that getMxIds asks of the cache actor for one uuid.
 */
package com.dravivo

import java.util.UUID

case class GetMxIds(sessionId: UUID)
