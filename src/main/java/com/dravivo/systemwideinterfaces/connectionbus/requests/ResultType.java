package com.dravivo.systemwideinterfaces.connectionbus.requests;

/**
 * ResultType indicates the type of the result of a retrieve
 */
public enum ResultType {
	
	/**
	 * A row is a map containing column name => column value
	 */
	RAW,
	
	/**
	 * Entity is the default result type wherein a IDravivoObjects should be retrieved
	 */
	ENTITY
}
