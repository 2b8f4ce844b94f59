/*
 * Unchecked counterpart of ConnectionBusException. It wraps SQL failures, for example in the
 * transaction connection manager, and each constructor passes straight to DravivoRuntimeException.
 */
package com.dravivo.connectionbus;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

public class ConnectionBusRuntimeException extends DravivoRuntimeException {

    private static final long serialVersionUID = 368322766331069188L;

    public ConnectionBusRuntimeException(Throwable cause) {
        super(cause);
    }

    public ConnectionBusRuntimeException(String message) {
        super(message);
    }
    
    public ConnectionBusRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

}
