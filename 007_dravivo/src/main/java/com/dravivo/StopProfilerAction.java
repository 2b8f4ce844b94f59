/*
 * Stops and unregisters whatever profiler the core holds, of any type, and confirms with a
 * message; with no profiler it throws AdminException.
 */
package com.dravivo;

import com.dravivo.core.component.ICore;
import com.dravivo.core.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.systemwideinterfaces.core.IProfiler;

import org.json.JSONException;
import org.json.JSONObject;

public class StopProfilerAction extends AdminAction {

    private final ICore core;

    public StopProfilerAction(MxRuntime runtime, ICore core) {
        super(runtime);
        this.core = core;
        setName("stop_profiler");
        setDescription("Stop runtime from profiling requests");
    }

    @Override
    public JSONObject execute(JSONObject params) throws AdminException,
            JSONException {
        JSONObject response = new JSONObject();
        IProfiler profiler = core.getProfiler();
        if (profiler == null) {
            throw new AdminException("No profiler to stop");
        } else {
            // The profiler is stopped while still registered and only then removed from the core.
            profiler.stop();
            core.unregisterProfiler();
            response.put("message", "Profiling stopped. Relax...");
        }
        return response;
    }

}
