/*
 * Key names for a state's JSON fields, visible only within the core package.
 */
package com.dravivo.systemwideinterfaces.core

private[core] object StateJSONFields {
	val State = "state"
	val Objects = "objects"
	val Commits = "commits"
	val Rollbacks = "rollbacks"
	val Deletes = "deletes"

}
