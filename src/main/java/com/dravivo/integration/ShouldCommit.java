package com.dravivo.integration;

/**
 * Determines whether and how imported objects are committed.
 */
public enum ShouldCommit {

	/**
	 * Commit the object with events.
	 */
	YES,
	/**
	 * Commit the object without events.
	 */
	YESWITHOUTEVENTS,
	/**
	 * Do not commit the object.
	 */
	NO;
}
