/*
 * Starts request profiling. It reads the minimum duration in milliseconds and the flush interval
 * in minutes from the parameters, falling back to defaults, then builds a MonitorProfiler with the
 * core's "Profiler" logger and registers it with the core. The response message is the text both
 * parsers append to a shared StringBuilder, minimum duration first.
 */
package com.dravivo;

import com.dravivo.core.component.ICore;
import com.dravivo.core.component.MxRuntime;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.systemwideinterfaces.DravivoException;

import org.json.JSONException;
import org.json.JSONObject;

public class StartProfilerAction extends AdminAction {

    /**
     * Used when minimum_duration_to_log is absent.
     */
    private static final int DEFAULT_MINIMUM_DURATION = 1000;
    /**
     * In minutes; execute converts it to milliseconds.
     */
    private static final int DEFAULT_FLUSH_INTERVAL = 30;
    private static final String MINIMUM_DURATION_KEY = "minimum_duration_to_log";
    private static final String FLUSH_INTERVAL_KEY = "flush_interval";

    private final ICore core;

    public StartProfilerAction(MxRuntime runtime, ICore core) {
        super(runtime);
        this.core = core;
        setName("start_profiler");
        setDescription("Start profiling requests");
    }

    @Override
    public JSONObject execute(JSONObject params) throws AdminException,
            JSONException {
        JSONObject response = new JSONObject();
        StringBuilder message = new StringBuilder();
        // Parsed first so its sentence leads the message; with no parameters the message reads "No
        // 'minimum_duration_to_log' parameter specified, defaulting to 1000ms. No 'flush_interval'
        // parameter specified, defaulting to 30min".
        int minimumDuration = parseMinimumDuration(params, message);
        // Minutes to milliseconds: the default 30 gives 1,800,000, and values above 35791 minutes
        // exceed the int range and wrap.
        int flushInterval = parseFlushInterval(params, message) * 60 // minutes
                * 1000; // milliseconds
        startProfiler(minimumDuration, flushInterval);
        // The message is returned only if registration succeeded; on failure the AdminException
        // replaces it.
        response.put("message", message.toString());
        return response;
    }

    private void startProfiler(int minimumDuration, int flushInterval)
            throws AdminException {
        ILogNode logger = core.getLogger("Profiler");
        try {
            MonitorProfiler profiler = new MonitorProfiler(minimumDuration,
                    flushInterval, logger);
            core.registerProfiler(profiler);
        } catch (DravivoException e) {
            String msg = "Could not start profiler";
            logger.error(msg, e);
            throw new AdminException(msg, e);
        }
    }

    private int parseFlushInterval(JSONObject params, StringBuilder message)
            throws JSONException {
        int flushInterval = 0;
        if (params.has(FLUSH_INTERVAL_KEY)) {
            // getInt throws JSONException for a value that is not a number; neither parser
            // range-checks the values it reads.
            flushInterval = params.getInt(FLUSH_INTERVAL_KEY);
            String msg = "Flush interval specified, will flush everything to the logs every "
                    + flushInterval + " minutes. ";
            message.append(msg);
        } else {
            flushInterval = DEFAULT_FLUSH_INTERVAL;
            String msg = "No '" + FLUSH_INTERVAL_KEY
                    + "' parameter specified, defaulting to "
                    + DEFAULT_FLUSH_INTERVAL + "min";
            message.append(msg);
        }
        return flushInterval;
    }

    private int parseMinimumDuration(JSONObject params, StringBuilder message)
            throws JSONException {
        int minimumDuration = 0;
        if (params.has(MINIMUM_DURATION_KEY)) {
            minimumDuration = params.getInt(MINIMUM_DURATION_KEY);
            String msg = "Started profiler, will log all requests exceeding "
                    + minimumDuration + "ms execution time. ";
            message.append(msg);
        } else {
            minimumDuration = DEFAULT_MINIMUM_DURATION;
            String msg = "No '" + MINIMUM_DURATION_KEY
                    + "' parameter specified, defaulting to "
                    + DEFAULT_MINIMUM_DURATION + "ms. ";
            message.append(msg);
        }
        return minimumDuration;
    }
}
