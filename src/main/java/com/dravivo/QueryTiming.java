/*
 * Timing of one database query, serialized for the request log.
 */
package com.dravivo;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryTiming {

    private final String query;
    private final long startTime;
    private Long endTime;

    public QueryTiming(String query, Long startTime)
    {
        this.startTime = startTime;
        this.query = query;
    }

    public void setEndTime(Long endTime)
    {
        // Stores elapsed time, not the end time: start 5000 and end 5300 give 300; until then
        // getDuration measures against the current clock.
        this.endTime = endTime - startTime;
    }

    public JSONObject toJson() throws JSONException
    {
        JSONObject result = new JSONObject();

        result.put("query", query);
        result.put("duration", getDuration());
        result.put("still_running", endTime == null);

        result.put("start_time", startTime);

        return result;
    }

    private Long getDuration()
    {
        return endTime == null
                ? System.currentTimeMillis() - startTime
                : endTime;
    }
}
