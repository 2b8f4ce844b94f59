/*
 * Runtime exception for a unique constraint violation, built from a message, with or without the
 * throwable that caused it.
 */
package com.dravivo.systemwideinterfaces.connectionbus.data;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

public class UniqueConstraintViolationRuntimeException extends DravivoRuntimeException {

	private static final long serialVersionUID = -1355659709368518733L;

	public UniqueConstraintViolationRuntimeException(String message, Throwable t) {
		super(message, t);
	}

	public UniqueConstraintViolationRuntimeException(String message) {
		super(message);
	}

}
