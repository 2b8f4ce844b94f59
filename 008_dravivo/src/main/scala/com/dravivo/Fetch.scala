/*
 * Message asking the cacher for one object, read quietly or not.
 */
package com.dravivo

import java.util.UUID
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

case class Fetch(cacheId: UUID, identifier: IDravivoIdentifier, quiet: Boolean)
