/*
 * Records one request for the profiler: who made it, the request text, the start time, an optional
 * duration and the database queries attached to it. A request counts as running until setDuration
 * is called, and until then getDuration reports the time elapsed since the start. The ordering
 * puts running requests ahead of finished ones and longer finished ones ahead of shorter ones,
 * which is the order MonitorProfiler's priority queue uses. toJson and addDatabaseQueries lock the
 * same query list, so serialization can run while queries are being attached.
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

public class RequestLog implements Comparable {

    public final String username;
    public final String requestString;
    public final long startTime;
    public final String requestId;

    private final List<DatabaseQuery> databaseQueries = new ArrayList<DatabaseQuery>();
    private Long duration;

    public boolean isRunning() {
        return duration == null;
    }

    public long getDuration() {
        // Example: start 1000, clock 1600 and no duration set gives 600.
        return isRunning() ? System.currentTimeMillis() - startTime : duration;
    }

    private Set<String> userRoles;

    /**
     * The constructor is protected, so instances come from this package or subclasses, such as
     * MonitorProfiler.enterRuntime.
     */
    protected RequestLog(String requestId, String username, Set<String> userRoles, String requestString, long startTime) {
        this.requestId = requestId;
        this.username = username;
        this.userRoles = userRoles;
        this.requestString = requestString;
        this.startTime = startTime;
    }

    protected void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        return " Username: " + username + SystemUtils.LINE_SEPARATOR +
                " RequestString: " + requestString + SystemUtils.LINE_SEPARATOR;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject requestAsJson = new JSONObject();
        requestAsJson.put("username", username);
        JSONArray rolesArray = new JSONArray();
        // userRoles must not be null here, because the loop dereferences it.
        for (String role : userRoles) rolesArray.put(role);
        requestAsJson.put("user_roles", rolesArray);
        requestAsJson.put("duration", getDuration());
        requestAsJson.put("still_running", isRunning());
        requestAsJson.put("start_time", startTime);
        requestAsJson.put("request_content", requestString);
        JSONArray dbQueriesArray = new JSONArray();
        // This locks the list while reading it. addDatabaseQueries takes the same lock when adding.
        synchronized (databaseQueries) {
            for (DatabaseQuery query : databaseQueries) dbQueriesArray.put(query.toJson());
        }
        requestAsJson.put("database_queries", dbQueriesArray);
        return requestAsJson;
    }

    public int compareDuration(RequestLog o) {
        // Starts with descending order: longest first
        if (isRunning()) {
            // If both are running return 1
            return o.isRunning() ? 1 : -1;
        } else {
            // A finished request sorts after one still running.
            if (o.isRunning()) return 1;
            // Example: this request 300, the other 500 gives 200, so this one sorts after the
            // longer one.
            return o.duration.intValue() - duration.intValue();
        }
    }

    /**
     * This adds to the list under the same lock that toJson uses.
     */
    public void addDatabaseQueries(Collection<DatabaseQuery> queries) {
        synchronized (databaseQueries) {
            databaseQueries.addAll(queries);
        }
    }

    @Override
    public int compareTo(Object o) {
        return compareDuration((RequestLog)o);
    }
}
