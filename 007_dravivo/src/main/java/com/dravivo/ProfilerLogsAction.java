/*
 * Returns the slow requests recorded by the active profiler, which must be a MonitorProfiler; the
 * profiler fills the result object itself through addSlowRequests.
 */
package com.dravivo;

import com.dravivo.core.component.ICore;
import com.dravivo.core.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.systemwideinterfaces.core.IProfiler;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfilerLogsAction extends AdminAction {

    private final ICore core;

    public ProfilerLogsAction(MxRuntime runtime, ICore core) {
        super(runtime);
        this.core = core;
        setName("get_profiler_logs");
        setDescription("Retrieve profiler logs");
    }

    @Override
    public JSONObject execute(JSONObject params) throws AdminException,
            JSONException {
        JSONObject result = new JSONObject();
        IProfiler profiler = core.getProfiler();
        // instanceof is false for null, so having no profiler registered and having a profiler of
        // another type both end in the AdminException below.
        if (profiler instanceof MonitorProfiler) {
            ((MonitorProfiler) profiler).addSlowRequests(result);
        } else {
            throw new AdminException("No M2EEProfiler is running at this moment");
        }
        return result;
    }
}
