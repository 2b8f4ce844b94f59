/*
 * Admin action that stops the core's current profiler and unregisters it, returning a confirmation
 * message. It fails with AdminException when no profiler is registered.
 */
package com.dravivo.core.action.admin.monitoring;

import com.dravivo.core.action.admin.RuntimeAdminAction;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.core.component.ICore;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.systemwideinterfaces.core.IProfiler;
import org.json.JSONException;
import org.json.JSONObject;

public class StopProfilingAction extends RuntimeAdminAction {

    private final ICore core;

    public StopProfilingAction(MxRuntime runtime, ICore core) {
        super(runtime);
        this.core = core;
        setName("stop_profiler");
        setDescription("Stop runtime from profiling requests");
    }

    @Override
    public JSONObject call(JSONObject argument) throws AdminException, JSONException {
        JSONObject output = new JSONObject();
        IProfiler profiler = core.getProfiler();
        if (profiler == null) {
            throw new AdminException("No profiler to stop");
        }
        // The profiler is stopped before it is unregistered, matching the cleanup in
        // StartProfilingAction, where a refused profiler is also stopped.
        profiler.stop();
        core.unregisterProfiler();
        output.put("message", "Profiling stopped. Relax...");
        return output;
    }
}
