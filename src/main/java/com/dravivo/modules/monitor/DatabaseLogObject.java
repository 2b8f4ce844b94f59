package com.dravivo.modules.monitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Timing record for one database query; duration stays null while the query runs, so
 * "still_running" is derived from it.
 */
public class DatabaseLogObject {

	private final String requestQuery;
	private final long startTime;
	// null until the request is finished.
	private Long duration;

	public DatabaseLogObject(String requestQuery, Long startTime) {
		this.startTime = startTime;
		this.requestQuery = requestQuery;
	}

	public void finishRequest(Long endTime) {
		this.duration = (endTime - startTime);
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();

		json.put("query", this.requestQuery);
		json.put("duration", this.getDuration());
		json.put("still_running", this.duration == null);
		json.put("start_time", this.startTime);

		return json;
	}

	// always returns a valid, positive duration. Even if the duration is not yet finished.
	private Long getDuration() {
		// A running query reports elapsed time so far, e.g. started at 1000 and read at 1250 gives
		// 250.
		if (this.duration == null) {
			return (System.currentTimeMillis() - this.startTime);
		}
		else {
			return this.duration;
		}
	}
}
