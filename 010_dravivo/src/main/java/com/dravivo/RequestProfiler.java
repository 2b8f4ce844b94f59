/*
 * Records timings of requests and their database queries and logs the slow requests. enterRuntime
 * creates a RequestLogEntry and finishRuntime attaches the queries collected under the entry's
 * name, queuing only entries whose duration exceeds slowThreshold. enterDatabase and
 * finishDatabase time single queries in per-key queues. A daemon timer calls flushExpired through
 * MonitorFlushTask to log and drop queued entries that ended more than flushInterval ago, and stop
 * logs whatever is left.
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

public class RequestProfiler implements IProfiler {

    public final int slowThreshold;

    /**
     * Daemon timer, so it does not keep the JVM alive; stop cancels it.
     */
    private final Timer flushTimer;
    private final int flushInterval;
    private final Map<String, Collection<QueryTiming>> queriesByName;
    /**
     * Ordered by RequestLogEntry.compareTo; entries get their end set before being queued, so the
     * longest request sits at the head.
     */
    private final Queue<RequestLogEntry> finishedRequests;
    private final ILogNode logger;

    public RequestProfiler(int slowThreshold, int flushInterval, ILogNode loggerNode) {
        this.slowThreshold = slowThreshold;
        this.flushInterval = flushInterval;

        queriesByName = new ConcurrentHashMap<String, Collection<QueryTiming>>();
        finishedRequests = new PriorityBlockingQueue<RequestLogEntry>();


        flushTimer = new Timer("MonitorFlusher", true);
        flushTimer.scheduleAtFixedRate(new MonitorFlushTask(this), flushInterval, flushInterval);
        logger = loggerNode;
    }

    @Override
    public Object enterRuntime(String host, String requestTypeKey, String username, Set<String> userRoles, JSONObject description, Long startTime)
    {
        final String key = host + "." + requestTypeKey;

        RequestLogEntry result = new RequestLogEntry(key, username, userRoles, description.toString(), startTime);
        return result;
    }

    @Override
    public void finishRuntime(Object entry, Long now) {
        RequestLogEntry requestEntry = (RequestLogEntry) entry;
        final long duration = now - requestEntry.startTime;
        // The queries collected under the entry's name are removed whether or not the request is
        // kept.
        Collection queries = queriesByName.remove(requestEntry.name);

        // Only strictly longer requests are kept: with a threshold of 1000, a duration of 1000 is
        // dropped and 1001 is queued.
        if (duration > slowThreshold) {
            // The end field receives the duration, not an absolute time.
            requestEntry.setEndTime(duration);
            finishedRequests.add(requestEntry);
            requestEntry.addQueries(queries);
        }
    }

    @Override
    public void logClientData(JSONObject json, String sessionKey) {
    }

    @Override
    public Object enterDatabase(String host, String query, String argumentInfo, Long now) {
        String key = host + "." + query;
        // The queue is created atomically, so threads racing on the same key share one queue.
        Collection queries = queriesByName.computeIfAbsent(key, k -> new ConcurrentLinkedQueue<QueryTiming>());
        QueryTiming newTiming = new QueryTiming(argumentInfo, now);
        queries.add(newTiming);
        return newTiming;
    }

    @Override
    public void finishDatabase(Object timing, Long now) {
        ((QueryTiming) timing).setEndTime(now);
    }

    @Override
    public void stop()
    {
        // Cancelling first stops further flushes; every remaining entry is then logged regardless
        // of age.
        this.flushTimer.cancel();

        for (RequestLogEntry requestEntry : finishedRequests)
            logRequest(requestEntry);
        finishedRequests.clear();
    }


    public void logRequest(RequestLogEntry result)
    {
        final JSONObject logData = new JSONObject();
        try
        {
            logData.put(result.name, result.toJson());
            logger.info(logData.toString());
        }
        catch (JSONException ex)
        {
            logger.info("Couldn't serialize request log object to json", ex);
        }
    }

    public void addSlowRequests(JSONObject slowRequests) throws JSONException
    {
        for (RequestLogEntry requestEntry : finishedRequests) {
            if (requestEntry.getDuration() > slowThreshold) {
                slowRequests.put(requestEntry.name, requestEntry.toJson());
            }
        }
    }

    public void flushExpired()
    {
        final long now = System.currentTimeMillis();


        for (final Iterator<RequestLogEntry> it = finishedRequests.iterator(); it.hasNext();)
        {
            final RequestLogEntry requestEntry = it.next();
            // The entry ended at startTime plus its duration; with start 10000, duration 2000 and
            // flushInterval 60000 it is logged once now passes 72000.
            if (!requestEntry.isRunning() && (now - (requestEntry.startTime + requestEntry.getDuration())) > flushInterval)
            {
                logRequest(requestEntry);
                it.remove();
            }
        }
    }


}
