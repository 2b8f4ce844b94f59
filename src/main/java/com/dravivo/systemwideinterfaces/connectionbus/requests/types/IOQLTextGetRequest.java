package com.dravivo.systemwideinterfaces.connectionbus.requests.types;

/**
 * 
 * An IGetRequest of type OQL. The ITextGetRequest also requires a String source and an IParameterMap.
 */
public interface IOQLTextGetRequest extends ITextGetRequest {

}
