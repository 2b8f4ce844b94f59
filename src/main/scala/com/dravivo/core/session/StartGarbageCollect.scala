/*
 * Request to garbage-collect one session, identified by its UUID.
 */
package com.dravivo.core.session

import java.util.UUID

case class StartGarbageCollect(sessionId: UUID)
