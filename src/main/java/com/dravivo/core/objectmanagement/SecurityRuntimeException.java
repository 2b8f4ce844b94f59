package com.dravivo.core.objectmanagement;

import com.dravivo.core.CoreRuntimeException;

/**
 * Thrown when the access rules of the model deny reading or writing an object, a member or a
 * retrieved column.
 */
public class SecurityRuntimeException extends CoreRuntimeException
{
	private static final long serialVersionUID = 3115298457366251703L;

	public SecurityRuntimeException(String message)
	{
		super(message);
	}
}
