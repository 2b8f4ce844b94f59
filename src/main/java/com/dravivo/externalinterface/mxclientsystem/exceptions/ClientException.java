/*
 * Base for exceptions reported to the web client. It adds an abstract status code to the JSON and
 * description methods of MxClientInterface, and its constructors only pass the message and cause
 * up to ExternalInterfaceException.
 */
package com.dravivo.externalinterface.mxclientsystem.exceptions;

import com.dravivo.externalinterface.ExternalInterfaceException;
import com.dravivo.externalinterface.mxclientsystem.MxClientInterface;

/**
 * Logic for specific client exceptions
 *
 */
public abstract class ClientException extends ExternalInterfaceException implements MxClientInterface {

    private static final long serialVersionUID = -19301565277550219L;

    public ClientException(String exception) {
        super(exception);
    }

    public ClientException(String exception, Throwable cause) {
        super(exception , cause);
    }

    public ClientException(Throwable cause) {
        super(cause);
    }

    public abstract int getStatusCode();

}
