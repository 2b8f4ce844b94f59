package com.dravivo.modules.monitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.SystemUtils;

/**
 * One microflow request with its user, payload, timing and the database queries run under its key.
 */
public class RequestLog implements Comparable<RequestLog> {
	// null until the request is finished.
	private Long duration;

	public final String username;
	public final String jsonrequest;
	public final long startTime;
	public final String requestId;

	/**
	 * Guarded by its own lock while serialising and while addDatabaseLogs appends.
	 */
	private final List<DatabaseLogObject> databaseLogs = new ArrayList<DatabaseLogObject>();

	private Set<String> userroles;

	public boolean isRunning(){
		return this.duration == null;
	}

	//always returns a valid, positive duration. Even if the duration is not yet finished.
	public long getDuration(){
		if (isRunning() == false)
		{
			return duration;
		}
		else
		{
			// While running, reports elapsed time up to now.
			return System.currentTimeMillis() - startTime;
		}
	}

	protected RequestLog(String id, String username, Set<String> userroles, String jsonRequest, long startTime){
		this.requestId = id;
		this.username = username;
		this.userroles = userroles;
		this.jsonrequest = jsonRequest;
		this.startTime = startTime;
	}

	protected void setDuration(long duration) {
		this.duration = duration;
	}

	@Override
	public String toString() {
		return " Username: " + username + SystemUtils.LINE_SEPARATOR + " RequestString: " + jsonrequest + SystemUtils.LINE_SEPARATOR;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("username", username);
		JSONArray userrolesJSON = new JSONArray();

		// userroles must not be null, or serialisation throws.
		for (String role: this.userroles) {
			userrolesJSON.put(role);
		}

		json.put("user_roles",  userrolesJSON);
		json.put("duration", this.getDuration());
		json.put("still_running", this.isRunning());
		json.put("start_time", this.startTime);
		json.put("request_content", this.jsonrequest);
		JSONArray dbQueriesJSON = new JSONArray();

		// Synchronised so serialisation does not race with another holder of this lock over the
		// list.
		synchronized (this.databaseLogs) {
			for (DatabaseLogObject log : this.databaseLogs) {
				dbQueriesJSON.put(log.toJSON());
			}
		}

		json.put("database_queries", dbQueriesJSON);

		return json;
	}

	@Override
	/**
	 * This ensures running requests come first, and that the remaining requests are ordered from longest to shortest. 
	 */
	public int compareTo(RequestLog o) {
		// Only finished requests are ever queued by the profiler, so the running branches are not
		// reached there.
		if (this.isRunning()) {
			if (o.isRunning()) {
				return 1;
			}
			else {
				return -1;
			}
		}
		else {
			// sort to longest to shortest.
			return o.isRunning() ? 1 : o.duration.intValue() - this.duration.intValue();
		}
	}

	public void addDatabaseLogs(Collection<DatabaseLogObject> requestDatabaseLogs) {
		synchronized (this.databaseLogs) {
			this.databaseLogs.addAll(requestDatabaseLogs);
		}
	}
}
