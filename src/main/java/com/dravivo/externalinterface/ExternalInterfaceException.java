package com.dravivo.externalinterface;

import com.dravivo.systemwideinterfaces.DravivoException;

/**
 * Checked exception for failures at the external interface layer; it only passes message and cause
 * through to DravivoException.
 */
public class ExternalInterfaceException extends DravivoException {

    /**
     * Fixed serial version keeps serialized instances compatible when the class changes.
     */
    private static final long serialVersionUID = -4105575119468216885L;

    public ExternalInterfaceException(String exception) {
        super(exception);
    }

    public ExternalInterfaceException(String exception, Throwable cause) {
        super(exception , cause);
    }

    public ExternalInterfaceException(Throwable cause) {
        super(cause);
    }
}
