/*
 * Message asking a ContextCache for one object; recursive selects a quiet lookup.
 */
package com.dravivo

import java.util.UUID

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

case class Fetch(id: UUID, identifier: IDravivoIdentifier, recursive: Boolean)
