package com.dravivo.connectionbus;

import com.dravivo.systemwideinterfaces.DravivoException;

/**
 * ConnectionBusException signals that an exception has occoured. This class leverages the DravivoException
 */
public class ConnectionBusException extends DravivoException {

	/**
	 * Fixed serial version id so serialized instances stay compatible while the class shape is
	 * unchanged.
	 */
	private static final long serialVersionUID = -7648932991712150625L;

	/**
	 * Constructor
	 * @param cause cause of the exception
	 */
	public ConnectionBusException(Throwable cause) {
		// Message is taken from the cause by the superclass, so callers may pass only the
		// underlying throwable.
		super(cause);
	}

	/**
	 * Constructor
	 * @param message message detailing the problem
	 */
	public ConnectionBusException(String message) {
		super(message);
	}
	
	/**
	 * Constructor
	 * @param message message detailing the problem
	 * @param cause cause of the exception
	 */
	public ConnectionBusException(String message, Throwable cause) {
		super(message, cause);
	}
		
	
	
}
