/*
 * Runtime exception for microflow failures whose message is built once, in the constructor. The
 * message joins the given message (or else the cause's message, or else an empty string), a line
 * separator, the action trace read from the context's action stack, another separator, and the
 * closing label.
 */
package com.dravivo.modules.microflowengine;

import com.dravivo.ExecutionContext;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.util.Exceptions;

public class MicroflowException
	extends DravivoRuntimeException
{

	private static final long	serialVersionUID	= -1864802581253644968L;

	private static final String	LINE_SEPARATOR		= System.getProperty("line.separator");

	public MicroflowException(final IContext context, final String message)
	{
		super(MicroflowException.buildMessage(context, message, null));
	}

	public MicroflowException(final IContext context, final Throwable cause)
	{
		super(MicroflowException.buildMessage(context, null, cause), cause);
	}

	public MicroflowException(final IContext context, final String message, final Throwable cause)
	{
		super(MicroflowException.buildMessage(context, message, cause), cause);
	}

	/**
	 * The context must be an ExecutionContext, since it is cast to one to reach the action stack;
	 * any other IContext throws ClassCastException while the message is built.
	 */
	private static String buildMessage(final IContext context, final String message, final Throwable cause)
	{
		// First the 'normal' message, typically this is e.g. the description of a Java exception
		final StringBuilder sb = new StringBuilder(message != null ? message : (cause != null && cause.getMessage() != null ? cause.getMessage() : ""));
		sb.append(LINE_SEPARATOR);
		// Then the microflow action trace
		sb.append(Exceptions.buildActionStacktrace(((ExecutionContext) context).getActionStack()));
		sb.append(LINE_SEPARATOR);
		sb.append("Advanced stacktrace:");
		return sb.toString();
	}
}
