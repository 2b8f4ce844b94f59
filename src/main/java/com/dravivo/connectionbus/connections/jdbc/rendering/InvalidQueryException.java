/*
 * Unchecked connection bus error for a query that cannot run as built. It is constructed from
 * either a message or a cause, never both.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

/**
 * Query should be rebuilt to run successfully
 */
public class InvalidQueryException extends ConnectionBusRuntimeException {
    private static final long serialVersionUID = 3271401691872159882L;

    public InvalidQueryException(Throwable cause) {
        super(cause);
    }

    public InvalidQueryException(String message) {
        super(message);
    }

}
