package com.dravivo.systemwideinterfaces.connectionbus.requests;

/**
 * AggregateFunction indicates if an aggregate function should be performed on a xpath
 */
public enum AggregateFunction {
	
	/**
	 * Calculate the average of the attribute values
	 */
	AVG,
	
	/**
	 * Retrieve the number of found objects
	 */
	COUNT,
	
	/**
	 * Retrieve the maximum value of the attribute values
	 */
	MAX,
	
	/**
	 * Retrieve the minimum value of the attribute values
	 */
	MIN,
	
	/**
	 * Calculate the sum of the attribute values
	 */
	SUM
}
