package com.dravivo.integration;

/**
 * Determines what should happen when an object is not found during an import.
 */
public enum ActionWhenNoObjectFound {

	/**
	 * Default behavior.
	 */
	DEFAULT,
	/**
	 * If no existing object is found, create one.
	 */
	CREATE,
	/**
	 * If no existing object is found, ignore it.
	 */
	IGNORE,
	/**
	 * If no existing object is found, raise an error.
	 */
	ERROR;
}
