/*
 * Reply carrying identifiers; ActorMxObjectCache turns None into an empty list.
 */
package com.dravivo

import java.util

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

case class GetMxIdsResponse(mxIds: Option[util.List[IDravivoIdentifier]])
