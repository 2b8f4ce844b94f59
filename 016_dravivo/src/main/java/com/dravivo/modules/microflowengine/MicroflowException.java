/*
 * Unchecked exception for microflow failures. Its message joins a supplied or wrapped message with
 * the action stack of the given context, and ends with an "Advanced stacktrace:" heading line.
 */
package com.dravivo.modules.microflowengine;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.util.Exceptions;

public class MicroflowException extends DravivoRuntimeException {
	
	private static final long serialVersionUID = -1864802581253644968L;
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	public MicroflowException(IContext context, String msg) {
		super(buildMessage(context, msg, null));
	}

	public MicroflowException(IContext context, Throwable wrappedException) {
		super(buildMessage(context, null, wrappedException), wrappedException);
	}

	public MicroflowException(IContext context, String msg, Throwable wrappedException) {
		super(buildMessage(context, msg, wrappedException), wrappedException);
	}

	/**
	 * Uses msg first, then the wrapped exception's message, and otherwise an empty string. The
	 * context is dereferenced for its action stack, so a null context makes every constructor
	 * throw NullPointerException. With msg null and a cause whose message is "x", the result is
	 * "x", a line break, the action trace, a line break and the heading.
	 */
	private static String buildMessage(IContext context, String msg, Throwable wrappedException)
	{
		String suppliedMessage = "";
		if( msg != null ){
			suppliedMessage = msg;
		} else if( wrappedException != null && wrappedException.getMessage() != null){
			suppliedMessage = wrappedException.getMessage();
		}
		StringBuilder sb = new StringBuilder(suppliedMessage).append(LINE_SEPARATOR);
		sb.append(Exceptions.buildActionStacktrace(context.getActionStack()));
		sb.append(LINE_SEPARATOR).append("Advanced stacktrace:");
		return sb.toString();
	}
}
