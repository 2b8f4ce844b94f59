package com.dravivo.systemwideinterfaces;

/**
 * Runtime exception in the Dravivo framework.
 * When from a checked exception it should be thrown, always create a DravivoRuntimeException by constructing it with that checked exception, not just its Message string.
 * This way accidental removal of a 'throws' declaration from a method signature does not remove the stack trace entry of the checked exception.
 */
public class DravivoRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 904352389919909185L;

	public DravivoRuntimeException()
	{
	}

	public DravivoRuntimeException(String message)
	{
		super(message);
	}
	
	public DravivoRuntimeException(String message, Throwable cause)
	{
		// Trimming is done only when a cause is given, because the trace of the cause keeps the
		// full call path; the message-only form keeps its own full trace.
		super(message, cause);
		removeStackTrace();
	}
	
	public DravivoRuntimeException(Throwable cause)
	{
		super(cause);
		removeStackTrace();
	}
	
	/** Keeps only the top stack frame; the cause still holds the full trace. */
	private void removeStackTrace()
	{
		final StackTraceElement[] elements = getStackTrace();
		// With a trace of, say, 12 frames only frame 0, the throw site, remains; traces of 0 or 1
		// frames are left unchanged.
		if (elements.length > 1)
			setStackTrace(new StackTraceElement[] {elements[0]});
	}
}
