/*
 * Admin action that starts request profiling, with settings read from two optional parameters of
 * the argument. minimum_duration_to_log is in milliseconds and defaults to 1000; flush_interval is
 * in minutes and defaults to 30. Both helpers append a sentence to one shared StringBuilder,
 * minimum duration first, and the joined text is returned under "message". The profiler logs to
 * the "Profiler" node and is registered with the core. If registration fails it is stopped and an
 * AdminException is thrown.
 */
package com.dravivo.core.action.admin.monitoring;

import com.dravivo.core.action.admin.RuntimeAdminAction;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.core.component.ICore;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.modules.monitor.M2EEProfiler;
import com.dravivo.systemwideinterfaces.DravivoException;
import org.json.JSONException;
import org.json.JSONObject;

public class StartProfilingAction extends RuntimeAdminAction {
    private static final int DEFAULT_MINIMUM_DURATION = 1000;
    private static final int DEFAULT_FLUSH_TO_LOG_INTERVAL = 30;
    private static final String MINIMUM_DURATION_TO_LOG_PARAMETER_NAME = "minimum_duration_to_log";
    private static final String FLUSH_TO_LOG_INTERVAL_PARAMETER_NAME = "flush_interval";
    private final ICore core;

    public StartProfilingAction(MxRuntime runtime, ICore core) {
        super(runtime);
        this.core = core;
        setName("start_profiler");
        setDescription("Start profiling requests");
    }

    @Override
    public JSONObject call(JSONObject argument) throws AdminException, JSONException {
        JSONObject output = new JSONObject();
        StringBuilder sb = new StringBuilder();
        int minimumDuration = determineMinimumDuration(argument, sb);
        int flushInterval = getFlushInterval(argument, sb);
        // Minutes to milliseconds: the default 30 becomes 30 * 60 * 1000 = 1,800,000.
        int flushIntervalMillis = flushInterval * 60 * 1000;
        // Registration happens before the message is returned; if it throws, the built message is
        // discarded.
        createAndRegisterProfiler(minimumDuration, flushIntervalMillis);
        output.put("message", sb.toString());
        return output;
    }

    private void createAndRegisterProfiler(int minimumDuration, int flushIntervalMillis) throws AdminException {
        ILogNode node = core.getLogger("Profiler");
        M2EEProfiler profiler = new M2EEProfiler(minimumDuration, flushIntervalMillis, node);
        try {
            core.registerProfiler(profiler);
        } catch (DravivoException e) {
            // The refused profiler's flush timer was started by its constructor: stop it.
            profiler.stop();
            String message = "Could not start profiler";
            node.error(message, e);
            // The error is logged on the profiler's own node and then rethrown with its cause
            // attached.
            throw new AdminException(message, e);
        }
    }

    private int getFlushInterval(JSONObject argument, StringBuilder sb) throws JSONException {
        int flushInterval;
        if (argument.has(FLUSH_TO_LOG_INTERVAL_PARAMETER_NAME)) {
            // A value that cannot be read as an int raises JSONException and aborts the action
            // before any profiler is created.
            flushInterval = argument.getInt(FLUSH_TO_LOG_INTERVAL_PARAMETER_NAME);
            sb.append("Flush interval specified, will flush everything to the logs every " + flushInterval + " minutes. ");
        } else {
            // Appended second, after the minimum-duration sentence, so it ends the returned
            // message.
            sb.append("No '" + FLUSH_TO_LOG_INTERVAL_PARAMETER_NAME + "' parameter specified, defaulting to " + DEFAULT_FLUSH_TO_LOG_INTERVAL + "min");
            flushInterval = DEFAULT_FLUSH_TO_LOG_INTERVAL;
        }
        return flushInterval;
    }

    private int determineMinimumDuration(JSONObject argument, StringBuilder sb) throws JSONException {
        int minimumDuration;
        if (argument.has(MINIMUM_DURATION_TO_LOG_PARAMETER_NAME)) {
            // The value is used as given, in milliseconds, with no range check.
            minimumDuration = argument.getInt(MINIMUM_DURATION_TO_LOG_PARAMETER_NAME);
            sb.append("Started profiler, will log all requests exceeding " + minimumDuration + "ms execution time. ");
        } else {
            sb.append("No '" + MINIMUM_DURATION_TO_LOG_PARAMETER_NAME + "' parameter specified, defaulting to " + DEFAULT_MINIMUM_DURATION + "ms. ");
            minimumDuration = DEFAULT_MINIMUM_DURATION;
        }
        return minimumDuration;
    }
}
