/*
 * Unchecked exception carrying a message and optionally a wrapped cause, so callers need not
 * declare it.
 */
package com.dravivo.logging;

public class LoggingException extends RuntimeException {

	private static final long serialVersionUID = -5955461870508362756L;

	public LoggingException(String message, Throwable exception) {
		super(message, exception);
	}

	public LoggingException(String message) {
		super(message);
	}

}
