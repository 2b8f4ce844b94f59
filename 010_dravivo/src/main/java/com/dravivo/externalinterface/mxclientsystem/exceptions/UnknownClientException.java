/*
 * Wraps an exception that is not a ClientException and reports a fixed status of 560. It
 * serializes to a JSON object with type "exception" and a description.
 */
package com.dravivo.externalinterface.mxclientsystem.exceptions;

import org.json.JSONException;
import org.json.JSONObject;

public class UnknownClientException extends ClientException{

	private int statusCode = 560;
	
	private static final long serialVersionUID = -2076504924358916249L;
	
	private Exception rootCause;
	private String message;
	public UnknownClientException(Exception e) {
		super(e);
		this.rootCause = e;
	}

	@Override
	public String getDescription() {
		// A message set through setMessage overrides the wrapped exception's own message.
		String msg = message != null ? message : rootCause.getMessage();
		return msg;
	}

	@Override
	public void setMessage(String string) {
		message = string;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("type", "exception");
		obj.put("description", getDescription());
		return obj;
	}

	@Override
	public String toJsonString() throws JSONException {
		return toJSON().toString();
	}

	@Override
	public int getStatusCode() {
		return statusCode;
	}
}
