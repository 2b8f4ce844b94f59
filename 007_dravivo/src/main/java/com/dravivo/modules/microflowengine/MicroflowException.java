/*
 * Exception for microflow failures whose message joins the given or inherited text with the
 * context's action stack and a trailing header line.
 */
package com.dravivo.modules.microflowengine;

import com.dravivo.ExtendedContext;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.util.Exceptions;

public class MicroflowException extends DravivoRuntimeException {

	private static final long serialVersionUID = -1864802581253644968L;
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	public MicroflowException(IContext context, String message) {
		super(buildMessage(context, message, null));
	}

	public MicroflowException(IContext context, Throwable cause) {
		super(buildMessage(context, null, cause), cause);
	}

	public MicroflowException(IContext context, String message, Throwable cause) {
		super(buildMessage(context, message, cause), cause);
	}

	/**
	 * The given message takes priority over the cause's message, and with neither the text starts
	 * empty. The context must be an ExtendedContext because it is cast to read the action stack.
	 * The result is the text, a line separator, the action stacktrace, another separator and then
	 * "Advanced stacktrace:".
	 */
	private static String buildMessage(IContext context, String message, Throwable cause) {
		String originalMessage = "";
		if (message != null) {
			originalMessage = message;
		} else if (cause !=  null && cause.getMessage() != null) {
			originalMessage = cause.getMessage();
		}

		StringBuilder msg = new StringBuilder(originalMessage);
		msg.append(LINE_SEPARATOR);

		msg.append(Exceptions.buildActionStacktrace(((ExtendedContext) context).getActionStack()));
		msg.append(LINE_SEPARATOR).append("Advanced stacktrace:");

		return msg.toString();
	}

}
