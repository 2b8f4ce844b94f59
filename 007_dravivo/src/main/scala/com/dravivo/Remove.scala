/*
 * Message asking the cache actor to drop one identifier for a session.
 */
package com.dravivo

import java.util.UUID

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

case class Remove(sessionId: UUID, mxId: IDravivoIdentifier)
