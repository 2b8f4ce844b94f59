/*
 * Base for exceptions that can be sent to the client as JSON; each carries the HTTP status that
 * the connector writes to the response when one reaches it.
 */
package com.dravivo.externalinterface.mxclientsystem.exceptions;

import com.dravivo.externalinterface.ExternalInterfaceException;
import com.dravivo.JSONSerializableError;

public abstract class ClientException extends ExternalInterfaceException implements JSONSerializableError {

	private static final long serialVersionUID = -19301565277550219L;

	public ClientException(String msg) {
		super(msg);
	}
	
	public ClientException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public ClientException(Throwable cause) {
		super(cause);
	}
	
	public abstract int getStatusCode();

}
