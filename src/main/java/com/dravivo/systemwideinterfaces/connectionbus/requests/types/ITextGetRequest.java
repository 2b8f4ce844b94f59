package com.dravivo.systemwideinterfaces.connectionbus.requests.types;

import com.dravivo.systemwideinterfaces.connectionbus.requests.IParameterMap;

/**
 * The interface of an @IGetRequest that has a raw text query. Is inherited by @IOQLTextGetRequest and @IXPathTextGetRequest.
 */
public interface ITextGetRequest extends IGetRequest{
	/**
	 * The query text is a raw query string whose parameters are bound through the IParameterMap.
	 */
	public String getQuery();
	public void setQuery(String textQuery);
	
	/**
	 * The map should come from createParameterMap on this same request.
	 */
	public void setParameters(IParameterMap parameter);
	
	/**
	 * Returns an instance of IParameterMap, created by the implementing class. This class should only be instantiated using this method.
	 * @return
	 */
	public IParameterMap createParameterMap();
	public IParameterMap getParameters();

}
