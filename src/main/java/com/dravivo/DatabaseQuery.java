/*
 * Times one database call. The start is fixed at construction, and setDuration takes the end
 * timestamp and stores end minus start. toJson reports that stored duration, or the time elapsed
 * so far while none is set.
 */
package com.dravivo;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseQuery {
    private final String query;
    private final long startTime;
    private Long duration;

    public DatabaseQuery(String query, Long startTime) {
        this.startTime = startTime;
        this.query = query;
    }

    public void setDuration(Long endTime) {
        duration = endTime - startTime;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("query", query);
        json.put("duration", computeDuration());
        json.put("still_running", duration == null);
        json.put("start_time", startTime);
        return json;
    }

    private Long computeDuration() {
        // Example: start 1000, clock 1250 and no end set gives 250.
        return duration == null ? System.currentTimeMillis() - startTime : duration;
    }
}
