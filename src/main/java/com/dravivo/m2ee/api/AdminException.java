package com.dravivo.m2ee.api;

import org.json.JSONObject;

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
	 * The result code of an admin exception that names no code of its own.
	 */
	private static final int GENERIC_ERROR = 1;

	private final int resultCode;

	/**
	 * What was being done when the error occurred, e.g. "Execute DDL commands"; may be null.
	 */
	private final String action;

	/**
	 * Additional details for the caller of the admin action; may be null.
	 */
	private final JSONObject feedback;

	/**
	 * @param _message the message describing what went wrong
	 */
	public AdminException(String _message) {
		this(_message, GENERIC_ERROR);
	}

	/**
	 * @param _message the message describing what went wrong
	 * @param _t the original exception
	 */
	public AdminException(String _message, Throwable _t) {
		this(_message, null, GENERIC_ERROR, _t);
	}

	/**
	 * @param _message the message describing what went wrong
	 * @param _resultCode the result code reported to the caller of the admin action
	 */
	public AdminException(String _message, int _resultCode) {
		this(_message, _resultCode, (JSONObject) null);
	}

	/**
	 * @param _message the message describing what went wrong
	 * @param _resultCode the result code reported to the caller of the admin action
	 * @param _t the original exception
	 */
	public AdminException(String _message, int _resultCode, Throwable _t) {
		this(_message, null, _resultCode, _t);
	}

	/**
	 * @param _message the message describing what went wrong
	 * @param _resultCode the result code reported to the caller of the admin action
	 * @param _feedback additional details for the caller of the admin action
	 */
	public AdminException(String _message, int _resultCode, JSONObject _feedback) {
		super(_message);
		this.resultCode = _resultCode;
		this.action = null;
		this.feedback = _feedback;
	}

	/**
	 * @param _message the message describing what went wrong
	 * @param _action what was being done when it went wrong
	 * @param _resultCode the result code reported to the caller of the admin action
	 * @param _t the original exception
	 */
	public AdminException(String _message, String _action, int _resultCode, Throwable _t) {
		super(_message, _t);
		this.resultCode = _resultCode;
		this.action = _action;
		this.feedback = null;
	}

	/**
	 * @return the result code reported to the caller of the admin action
	 */
	public int getResultCode() {
		return this.resultCode;
	}

	/**
	 * @return what was being done when the error occurred, or null
	 */
	public String getAction() {
		return this.action;
	}

	/**
	 * @return additional details for the caller of the admin action, or null
	 */
	public JSONObject getFeedback() {
		return this.feedback;
	}

}
