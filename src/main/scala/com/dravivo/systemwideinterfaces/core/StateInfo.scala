package com.dravivo.systemwideinterfaces.core

/**
	* Describes the changes held in a state: the changed objects and the IDs that are committed, rolled back or deleted.
	*/
case class StateInfo(
	/**
		* A list of all changed objects
		*/
	val objects: List[IDravivoObject],

	/**
		* A list of all changed IDs, which are committed
		*/
	val commits: List[IDravivoIdentifier],
	/**
		* A list of all changed IDs, which are rolled back
		*/
	val rollbacks: List[IDravivoIdentifier],
	/**
		* A list of all changed IDs, which are deleted
		*/
	val deletes: List[IDravivoIdentifier])
