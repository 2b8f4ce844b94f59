/*
 * One profiled request with its user, request text, start time and attached query timings,
 * comparable so RequestProfiler's priority queue can order it.
 */
package com.dravivo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.SystemUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestLogEntry implements Comparable {
    public final String username;
    public final String requestString;
    public final long startTime;
    public final String name;

    /**
     * Null while running; once set it holds the request's duration, which getDuration returns as
     * is.
     */
    private Long endTime;
    private final List<QueryTiming> databaseQueries = new ArrayList<QueryTiming>();
    private Set<String> userRoles;

    public boolean isRunning() {
        return endTime == null;
    }

    /**
     * For a running entry the duration keeps growing with the clock; toJson reports it together
     * with still_running.
     */
    public long getDuration() {
        return isRunning()
                ? System.currentTimeMillis() - startTime
                : endTime;
    }

    protected RequestLogEntry(String name, String username, Set<String> userRoles, String requestString, long startTime) {
        this.name = name;
        this.username = username;
        this.userRoles = userRoles;
        this.requestString = requestString;
        this.startTime = startTime;
    }

    protected void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        return " Username: " + username + SystemUtils.LINE_SEPARATOR
                + " RequestString: " + requestString + SystemUtils.LINE_SEPARATOR;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();

        result.put("username", username);

        JSONArray userRolesArray = new JSONArray();
        for (String role : userRoles) {
            userRolesArray.put(role);
        }
        result.put("user_roles", userRolesArray);

        result.put("duration", getDuration());
        result.put("still_running", isRunning());

        result.put("start_time", startTime);

        result.put("request_content", requestString);

        JSONArray queries = new JSONArray();
        // Guarded by the same lock as addQueries, so serialization never sees a batch half added.
        synchronized (databaseQueries) {
            for (QueryTiming query : databaseQueries) {
                queries.put(query.toJson());
            }
        }
        result.put("database_queries", queries);

        return result;
    }

    /**
     * Running entries sort before finished ones; two finished entries sort by duration descending,
     * so durations 300 and 500 put the 500 entry first.
     */
    public int compareTimes(RequestLogEntry other) {
        if (this.isRunning()) {
            return other.isRunning() ? 1 : -1;
        }
        return other.isRunning() ? 1 : other.endTime.intValue() - endTime.intValue();
    }

    public void addQueries(Collection<QueryTiming> queries) {
        synchronized (databaseQueries) {
            databaseQueries.addAll(queries);
        }
    }

    @Override
	public int compareTo(Object o) {
		return this.compareTimes((RequestLogEntry) o);
	}
}
