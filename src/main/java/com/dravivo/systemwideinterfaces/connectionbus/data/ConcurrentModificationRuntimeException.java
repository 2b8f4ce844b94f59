/*
 * Runtime exception for concurrent modification that carries only the message of the throwable it
 * is built from.
 */
package com.dravivo.systemwideinterfaces.connectionbus.data;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

public class ConcurrentModificationRuntimeException extends DravivoRuntimeException {

	private static final long serialVersionUID = 4182455204008882236L;

	public ConcurrentModificationRuntimeException(Throwable t) {
		// The given throwable is not kept as the cause, and a null t fails here with
		// NullPointerException.
		super(t.getMessage());
	}

}
