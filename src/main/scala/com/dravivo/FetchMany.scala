/*
 * Message asking a ContextCache for several objects at once, choosing lookup mode as Fetch does.
 */
package com.dravivo

import java.util.UUID

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

case class FetchMany(id: UUID, identifiers: Seq[IDravivoIdentifier], recursive: Boolean)
