package com.dravivo.core;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

/**
 * Unchecked exception of the core runtime, for failures that callers are not expected to handle.
 */
public class CoreRuntimeException extends DravivoRuntimeException
{
	private static final long serialVersionUID = -2951730146183629264L;

	public CoreRuntimeException(String message)
	{
		super(message);
	}

	public CoreRuntimeException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public CoreRuntimeException(Throwable cause)
	{
		super(cause);
	}
}
