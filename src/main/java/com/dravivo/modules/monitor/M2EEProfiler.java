/*
 * Times microflow requests and their database queries, buffers the slow requests and writes them
 * to a log node as JSON. enterRuntime and enterDatabase return handle objects that callers pass
 * back to finishRuntime and finishDatabase. Query logs collect in a concurrent map keyed by a
 * dotted string until finishRuntime removes them and attaches them to its request. A daemon timer
 * calls flushRequestsToLog every flushToLogInterval ms, and stop cancels that timer and writes out
 * everything still buffered.
 */
package com.dravivo.modules.monitor;

import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IProfiler;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;

public class M2EEProfiler implements IProfiler {
	public final int minimumDuration;
	private final Timer timer;
	private final ILogNode logger;
	private final int flushToLogInterval;

	private final Map<String, Collection<DatabaseLogObject>> dbLogObjects;
	private final Queue<RequestLog> logBuffer;

	public M2EEProfiler(int minimumDuration, int flushToLogInterval, ILogNode logger) {
		this.minimumDuration = minimumDuration;
		this.flushToLogInterval = flushToLogInterval;

		this.dbLogObjects = new ConcurrentHashMap<String, Collection<DatabaseLogObject>>();
		this.logBuffer = new PriorityBlockingQueue<RequestLog>();
		// The second argument makes it a daemon thread, so the timer does not keep the JVM
		// running.
		this.timer = new Timer("MonitorFlusher", true);
		// Both the first delay and the period are flushToLogInterval ms.
		this.timer.scheduleAtFixedRate(new FlushProfilingLogsTask(this), flushToLogInterval, flushToLogInterval);
		this.logger = logger;
	}

	@Override
	public Object enterRuntime(String microflowModule, String microflowName, String userName,
			Set<String> sortedUserRolesSet, JSONObject jsonRequest, Long startTime) {
		String id = microflowModule + "." + microflowName;

		return new RequestLog(id, userName, sortedUserRolesSet, jsonRequest.toString(), startTime);
	}

	@Override
	public void finishRuntime(Object log, Long finishTime) {
		RequestLog requestLog = (RequestLog) log;
		long duration = finishTime - requestLog.startTime;
		// The entry is removed before the duration check, so query logs of requests too short to
		// log are dropped and do not stay in the map.
		Collection<DatabaseLogObject> requestDatabaseLogs = this.dbLogObjects.remove(requestLog.requestId);

		// The comparison is strict: with minimumDuration 100, start 1000 and finish 1100, the
		// duration is 100 and the request is not buffered.
		if (duration > this.minimumDuration) {
			requestLog.setDuration(duration);
			this.logBuffer.add(requestLog);
			// requests without database queries have no entry
			if (requestDatabaseLogs != null) {
				requestLog.addDatabaseLogs(requestDatabaseLogs);
			}
		}
	}

	@Override
	public void logClientData(JSONObject clientData, String currentSession) {

	}

	@Override
	public Object enterDatabase(String caller, String microflowName,
			String queryString, Long startTime) {
		String key = caller + "." + microflowName;

		// The queue is created only when none exists yet, in one atomic step, so a queue already
		// in the map is never replaced.
		this.dbLogObjects.putIfAbsent(key, new ConcurrentLinkedQueue<DatabaseLogObject>());

		// After putIfAbsent this returns whichever queue the map holds for the key.
		Collection<DatabaseLogObject> microflowQueries = this.dbLogObjects.get(key);

		DatabaseLogObject log = new DatabaseLogObject(queryString, startTime);
		microflowQueries.add(log);

		return log;
	}

	@Override
	public void finishDatabase(Object log, Long finishTime) {
		DatabaseLogObject dbLog = (DatabaseLogObject) log;
		dbLog.finishRequest(finishTime);
	}

	@Override
	public void stop() {
		// cancel monitor
		this.timer.cancel();

		// flush all requests in the current memory
		for (RequestLog requestLog : this.logBuffer) {
			this.flushRequestToLog(requestLog);
		}
		// Clearing after the loop means nothing written here can be written again by a later
		// flush.
		this.logBuffer.clear();
	}

	public void flushRequestToLog(RequestLog requestLog) {
		JSONObject json = new JSONObject();
		try {
			// Each request is logged as its own JSON object, keyed by its requestId.
			json.put(requestLog.requestId, requestLog.toJSON());
			this.logger.info(json.toString());
		} catch (JSONException e) {
			this.logger.info("Couldn't serialize request log object to json", e);
		}
	}

	public void transformProfilingDataToJSON(JSONObject json) throws JSONException {
		for (RequestLog requestLog : this.logBuffer) {
			// For a running request, getDuration gives the time elapsed so far.
			if (requestLog.getDuration() > this.minimumDuration) {
				json.put(requestLog.requestId, requestLog.toJSON());
			}
		}
	}

	public void flushRequestsToLog() {
		long now = System.currentTimeMillis();
		Iterator<RequestLog> iter = logBuffer.iterator();

		// iterate over the items in the buffer and write the ones that are done flushing
		while (iter.hasNext()) {
			// A request is written only when finished and its end (start plus duration) lies more
			// than flushToLogInterval ms before now; with interval 5000, start 1000, duration 2000
			// and now 8500, 8500 - 3000 = 5500 > 5000, so it is logged and removed through the
			// iterator.
			RequestLog requestLog = iter.next();
			// only requests that are finished and ended longer ago than the flush interval are candidates for flushing
			if (requestLog.isRunning() == false
					&& (now - (requestLog.startTime + requestLog.getDuration())) > this.flushToLogInterval) {

				// Log.
				this.flushRequestToLog(requestLog);
				// Remove.
				iter.remove();
			}
		}
	}
}
