/*
 * Request to stop and forget the dispatcher of one session.
 */
package com.dravivo.core.session

import java.util.UUID

case class DestroyDispatcher(sessionId: UUID)
