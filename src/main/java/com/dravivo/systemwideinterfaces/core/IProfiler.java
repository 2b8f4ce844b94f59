package com.dravivo.systemwideinterfaces.core;

import java.util.Set;

import org.json.JSONObject;

/**
 * Hooks for profiling runtime, database and client activity. All methods do nothing by default.
 */
public interface IProfiler {
    /**
     * A key used for X-Mx-ReqToken profiling.
    */
	static final String PROFILER_KEY="X-Mx-ReqToken";

	/**
	 * Called when a runtime trace is entered; returns a token for {@link #finishRuntime}.
	 */
	default public Object enterRuntime(String traceType, String traceSource, String traceName, Set<String> traceTags, String traceData, Long timestampNanos) {
		// Null token by default, so finishRuntime may receive null.
		return null;
	}

	/**
	 * Called when a request enters the runtime, with its JSON request; returns a token for
	 * {@link #finishRuntime}.
	 */
	default public Object enterRuntime(String traceType, String traceSource, String traceName, Set<String> traceTags, JSONObject traceData, Long timestampNanos) {
		return null;
	}

	/**
	 * Called when a runtime trace is finished.
	 */
	default public void finishRuntime(Object token, Long timeInTx) {
	}

	/**
	 * Called when a database trace is entered; returns a token for {@link #finishDatabase}.
	 */
	default public Object enterDatabase(String caller, String detail, String statement, Long timestampNanos) {
		// Null token by default, so finishDatabase may receive null.
		return null;
	}

	/**
	 * Called when a database trace is finished.
	 */
	default public void finishDatabase(Object token, Long timeInTx) {
	}

	/**
	 * Logs client profiling data.
	 */
	default public void logClientData(String tag, String data) {
	}

	/**
	 * Logs the profiling data a client sent for a session.
	 */
	default public void logClientData(JSONObject clientData, String session) {
	}

	/**
	 * Stops the profiler.
	 */
	default void stop() {}
}
