/*
 * Message asking one cacher for several objects in a single reply.
 */
package com.dravivo

import java.util.UUID
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

case class FetchMany(cacheId: UUID, identifiers: Seq[IDravivoIdentifier], quiet: Boolean)
