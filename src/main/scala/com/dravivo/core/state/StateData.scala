/*
 * Exposes the identifiers a state has committed, rolled back or deleted.
 */
package com.dravivo.core.state

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

trait StateData {
	def getCommittedIds: List[IDravivoIdentifier]
	def getRolledBackIds: List[IDravivoIdentifier]
	def getDeletedIds: List[IDravivoIdentifier]
}
