/*
 * Profiles requests and their database calls, and keeps only requests slower than threshold.
 * enterRuntime and enterDatabase return a context object, and the caller must pass it back to
 * finishRuntime or finishDatabase with the end timestamp. Database queries wait in a concurrent
 * map of queues until finishRuntime removes the entry for the request. Kept requests go into a
 * priority queue ordered by RequestLog.compareTo. A daemon timer runs MonitorFlushTask every
 * flushInterval to log and drop finished requests. addSlowRequests reads the queue into JSON, and
 * stop cancels the timer and logs whatever is left.
 */
package com.dravivo;

import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IProfiler;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitorProfiler implements IProfiler {

    public final int threshold;
    private final Map<String, Collection<DatabaseQuery>> queries;
    private final Queue<RequestLog> requests;
    private final Timer flushTimer;
    private final int flushInterval;
    private final ILogNode logger;

    public MonitorProfiler(int threshold, int flushInterval, ILogNode logger) {
        this.threshold = threshold;
        this.flushInterval = flushInterval;
        queries = new ConcurrentHashMap<String, Collection<DatabaseQuery>>();
        requests = new PriorityBlockingQueue<RequestLog>();
        flushTimer = new Timer("MonitorFlusher", true);
        // The first run comes after one flushInterval and then every flushInterval. The timer is a
        // daemon, so it does not keep the JVM alive. Timer rejects a period of zero or less, so
        // flushInterval must be positive.
        flushTimer.scheduleAtFixedRate(new MonitorFlushTask(this), flushInterval, flushInterval);
        this.logger = logger;
    }

    @Override
    public void logClientData(final JSONObject json, final String instanceId) {
    }

    @Override
    public Object enterRuntime(final String modelId, final String requestId, final String sessionId, final Set<String> userRoles, final JSONObject json, final Long timestamp) {
        String key = modelId + "." + requestId;
        return new RequestLog(key, sessionId, userRoles, json.toString(), timestamp);
    }

    @Override
    public void finishRuntime(final Object context, final Long timestamp) {
        final RequestLog request = (RequestLog)context;
        // Example: with threshold 500 and start 1000, an end of 1700 gives 700 and the request is
        // kept. An end of 1500 gives exactly 500, which is dropped because the test is strict.
        final long duration = timestamp - request.startTime;
        // The map entry is removed whether or not the request is kept.
        final Collection<DatabaseQuery> queriesForRequest = queries.remove(request.requestId);
        // Only log requests that hit the threshold.
        if (duration > threshold) {
            request.setDuration(duration);
            requests.add(request);
            if (queriesForRequest != null) {
                request.addDatabaseQueries(queriesForRequest);
            }
        }
    }

    @Override
    public Object enterDatabase(final String modelId, final String componentId, final String requestId, final Long timestamp) {
        String key = modelId + "." + componentId;
        // A queue is created for the key only when none exists yet, in a single atomic step, so a
        // queue already in the map is never replaced.
        queries.putIfAbsent(key, new ConcurrentLinkedQueue<DatabaseQuery>());
        // Reads back whichever queue the map holds after putIfAbsent. The local name hides the
        // field.
        Collection<DatabaseQuery> queries = this.queries.get(key);
        DatabaseQuery query = new DatabaseQuery(requestId, timestamp);
        queries.add(query);
        return query;
    }

    /**
     * The context must be the DatabaseQuery returned by enterDatabase, which turns the end
     * timestamp into a duration.
     */
    @Override
    public void finishDatabase(final Object context, final Long timestamp) {
        ((DatabaseQuery)context).setDuration(timestamp);
    }

    @Override
    public void stop() {
        flushTimer.cancel();
        // The queue's iterator visits requests in no particular order, so these logs are not
        // sorted by duration.
        for (RequestLog request : requests) {
            logRequest(request);
        }
        requests.clear();
    }

    public void logRequest(RequestLog request) {
        JSONObject containingJson = new JSONObject();
        try {
            // Each request is logged as a JSON object with one key, its requestId.
            containingJson.put(request.requestId, request.toJson());
            logger.info(containingJson.toString());
        } catch (JSONException e) {
            logger.info("Couldn't serialize request log object to json", e);
        }
    }

    public void addSlowRequests(JSONObject output) throws JSONException {
        for (RequestLog request : requests) {
            if (request.getDuration() > threshold) {
                // A requestId already present in output is overwritten by the later request.
                output.put(request.requestId, request.toJson());
            }
        }
    }

    public void flushCompleted() {
        // Logs and removes the finished requests that ended more than one flush interval ago
        long now = System.currentTimeMillis();
        for (Iterator<RequestLog> iterator = requests.iterator(); iterator.hasNext();) {
            RequestLog request = iterator.next();
            // Example: flushInterval 60000, start 0, duration 1000, now 62000. Then 62000 - 1000 =
            // 61000 > 60000, so the request is logged and removed. Requests still running are left
            // in the queue.
            if (!request.isRunning() && now - (request.startTime + request.getDuration()) > flushInterval) {
                logRequest(request);
                iterator.remove();
            }
        }
    }
}
