/*
 * Abstract base for client system interface exceptions that must also report an integer error
 * code; each constructor just forwards to ExternalInterfaceException.
 */
package com.dravivo.externalinterface.mxclientsystem.exceptions;

import com.dravivo.externalinterface.ExternalInterfaceException;
import com.dravivo.ErrorCodeSource;

public abstract class ClientException extends ExternalInterfaceException implements ErrorCodeSource {

	private static final long serialVersionUID = -19301565277550219L;

	public ClientException(String message) { super(message); }
	public ClientException(String message, Throwable cause) { super(message, cause); }
	public ClientException(Throwable cause) { super(cause); }

	public abstract int getErrorCode();
}
