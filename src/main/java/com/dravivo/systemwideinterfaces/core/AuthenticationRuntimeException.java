package com.dravivo.systemwideinterfaces.core;

/**
 * A {@link UserException} of the custom category signalling a failed authentication.
 */
public class AuthenticationRuntimeException extends UserException {
	private static final long serialVersionUID = 673663450621286606L;
	
	/**
	 * Construct a new exception of the custom category and given message
	 * 
	 * @param message
	 */
	public AuthenticationRuntimeException(String message) {
		// Always Custom, so callers can only tell it apart from other Custom user exceptions by
		// its type.
		super(ExceptionCategory.Custom, message);
	}
	
}
