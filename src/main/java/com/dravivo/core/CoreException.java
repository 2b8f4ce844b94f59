package com.dravivo.core;

import com.dravivo.systemwideinterfaces.DravivoException;

/**
 * Checked exception of the core runtime: an action, a retrieval or a model lookup that failed.
 */
public class CoreException extends DravivoException
{
	private static final long serialVersionUID = 6524376287911450131L;

	public CoreException(String message)
	{
		super(message);
	}

	public CoreException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public CoreException(Throwable cause)
	{
		super(cause);
	}
}
