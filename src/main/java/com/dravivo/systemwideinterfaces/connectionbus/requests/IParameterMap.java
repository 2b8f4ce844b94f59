package com.dravivo.systemwideinterfaces.connectionbus.requests;

import java.util.List;

/**
 * A mapping of parameter names to actual values for text queries. Should not be instantiated directly, but should be created via the ITextGetRequest.
 */
public interface IParameterMap {

	/**
	 * Sets and overrides the parameter value for the given name.
	 *  
	 * @param name The name of the parameter of the text query
	 * @param value The value of the parameter for the given text query
	 */
	public void put(String name, Object value);
	
	/**
	 * Sets and overrides the parameter value for the given name.
	 *  
	 * @param name The name of the parameter of the text query
	 * @param begin The first value of the parameter for the given text query
	 * @param end The last value of the parameter for the given text query
	 */
	public void putRange(String name, Object begin, Object end);
	
	/**
	 * Sets and overrides the parameter value for the given name.
	 *  
	 * @param name The name of the parameter of the text query
	 * @param values The values of the parameter for the given text query
	 */
	public void putCollection(String name, List<?> values);
}
