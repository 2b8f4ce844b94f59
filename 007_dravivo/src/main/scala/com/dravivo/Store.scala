/*
 * Message, sent without waiting, giving the cache actor an object for a session.
 */
package com.dravivo

import java.util.UUID

import com.dravivo.systemwideinterfaces.core.IDravivoObject

case class Store(sessionId: UUID, mxObject: IDravivoObject)
