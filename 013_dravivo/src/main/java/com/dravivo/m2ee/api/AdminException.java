package com.dravivo.m2ee.api;

/**
 * Exception thrown by an AdminAction.
 * 
 */
@Deprecated
public class AdminException extends Exception {

	/**
	 * Keep this unchanged so that serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -7723684348701250971L;

	/**
	 * @param _message the message describing what went wrong
	 * @param _t the original exception
	 */
	public AdminException(String _message, Throwable _t) {
		super(_message, _t);
	}

}
