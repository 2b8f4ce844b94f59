package com.dravivo.m2ee.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DEPRECATED: A named admin action.
 */
@Deprecated
public abstract class AdminAction {

	private String name;

	private String description;

	public AdminAction() {
	}

	public AdminAction(String name) {
		this.name = name;
	}

	/**
	 * Implement this method with your own implementation of performing the admin
	 * action.
	 * 
	 * @param req the request
	 * @return the response
	 * @throws AdminException whenever errors occur
	 * @throws JSONException when the JSON data is invalid
	 * 
	 */
	public abstract JSONObject execute(JSONObject req) throws AdminException, JSONException;

	/**
	 * @return the name of this action.
	 */
	public final String getName() {
		return this.name;
	}

	/**
	 * Sets the name under which the app container registers this action.
	 */
	protected final void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the description of this action, or null when none was set.
	 */
	public final String getDescription() {
		return this.description;
	}

	protected final void setDescription(String description) {
		this.description = description;
	}

}
