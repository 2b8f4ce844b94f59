/*
 * Checked connection bus exception for configuration errors, built from a message, a cause, or
 * both.
 */
package com.dravivo.connectionbus;

public class ConnectionBusConfigurationException extends ConnectionBusException {

    private static final long serialVersionUID = 7150007967872427756L;

    public ConnectionBusConfigurationException(String message) {
        super(message);
    }

    public ConnectionBusConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConnectionBusConfigurationException(Throwable cause) {
        super(cause);
    }

    /**
     * Returns itself without recording a stack trace, so the trace stays empty and only the
     * message and cause identify the failure.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this; 
    }

}
