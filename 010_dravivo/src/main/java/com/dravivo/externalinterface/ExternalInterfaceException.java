package com.dravivo.externalinterface;

import com.dravivo.systemwideinterfaces.DravivoException;

/**
 * Base checked exception for the external interface layer; every constructor passes its arguments
 * straight to DravivoException.
 */
public class ExternalInterfaceException extends DravivoException{

	private static final long serialVersionUID = -4105575119468216885L;

	public ExternalInterfaceException(String message) {
		super(message);
	}

	public ExternalInterfaceException(String message, Throwable cause) {
		super(message, cause);
	}

	public ExternalInterfaceException(Throwable cause) {
		super(cause);
	}
}
