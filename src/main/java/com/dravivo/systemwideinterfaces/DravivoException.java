package com.dravivo.systemwideinterfaces;

/**
 * Recoverable exception in the Dravivo framework.
 * Usually, checked exceptions should be wrapped into DravivoException objects
 */
public class DravivoException extends Exception
{
	/**
	 * Fixed so that serialized instances stay compatible while the class shape is unchanged.
	 */
	private static final long serialVersionUID = -6130230104383721120L;

	public DravivoException()
	{
	}

	public DravivoException(String message)
	{
		super(message);
	}
	
	public DravivoException(String message, Throwable cause)
	{
		// Only the constructors given a cause trim the stack trace; the message-only and
		// no-argument forms keep the full trace.
		super(message, cause);
		removeStackTrace();
	}
	
	public DravivoException(Throwable cause)
	{
		super(cause);
		removeStackTrace();
	}
	
	private void removeStackTrace()
	{	// Keeps only the top stack frame; the cause still holds the full trace
		final StackTraceElement[] elements = getStackTrace();
		// Traces of length 0 or 1 are left as they are, so elements[0] is only read when it
		// exists.
		if (elements.length > 1)
			setStackTrace(new StackTraceElement[] {elements[0]});
	}
}
