package com.dravivo.systemwideinterfaces.connectionbus.requests.types;

/**
 * An IGetRequest of type XPath. The ITextGetRequest also requires a String source and an IParameterMap.
 */
public interface IXPathTextGetRequest extends ITextGetRequest {

}
