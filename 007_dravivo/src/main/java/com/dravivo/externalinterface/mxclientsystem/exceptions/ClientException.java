/*
 * Base for client-facing exceptions that can be converted to JSON and must each report a numeric
 * error code; the three constructors pass the message and cause straight to the superclass.
 */
package com.dravivo.externalinterface.mxclientsystem.exceptions;

import com.dravivo.externalinterface.ExternalInterfaceException;
import com.dravivo.JsonConvertible;

public abstract class ClientException extends ExternalInterfaceException implements JsonConvertible {
	private static final long serialVersionUID = -19301565277550219L;

	public ClientException(String message) {
		super(message);
	}

	public ClientException(String message, Throwable cause) {
		super(message, cause);
	}

	public ClientException(Throwable cause) {
		super(cause);
	}

	abstract public int getErrorCode();
}
