/*
 * Checked exception for connection bus failures, created from a message, a cause, or both, each
 * handed unchanged to the matching DravivoException constructor.
 */
package com.dravivo.connectionbus;

import com.dravivo.systemwideinterfaces.DravivoException;

public class ConnectionBusException extends DravivoException {

    private static final long serialVersionUID = -7648932991712150625L;

    public ConnectionBusException(Throwable cause) {
        super(cause);
    }

    public ConnectionBusException(String message) {
        super(message);
    }
    
    public ConnectionBusException(String message, Throwable cause) {
        super(message, cause);
    }

}
