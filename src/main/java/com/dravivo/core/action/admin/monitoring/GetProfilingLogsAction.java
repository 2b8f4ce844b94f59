/*
 * Admin action "get_profiler_logs" that asks the core for its profiler and, when it is an
 * M2EEProfiler, has it write its profiling data into the returned JSON object.
 */
package com.dravivo.core.action.admin.monitoring;

import com.dravivo.core.action.admin.RuntimeAdminAction;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.core.component.ICore;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.modules.monitor.M2EEProfiler;
import com.dravivo.systemwideinterfaces.core.IProfiler;
import org.json.JSONException;
import org.json.JSONObject;

public class GetProfilingLogsAction extends RuntimeAdminAction {

    private final ICore core;

    public GetProfilingLogsAction(MxRuntime runtime, ICore core) {
        super(runtime);
        this.core = core;
        this.setName("get_profiler_logs");
        this.setDescription("Retrieve profiler logs");
    }

    @Override
    public JSONObject call(JSONObject parameters) throws AdminException, JSONException {
        JSONObject result = new JSONObject();
        IProfiler profiler = this.core.getProfiler();
        // instanceof is false for null, so both a missing profiler and any other profiler type end
        // in the AdminException below, which carries no error code.
        if (profiler instanceof M2EEProfiler) {
            ((M2EEProfiler) profiler).transformProfilingDataToJSON(result);
        } else {
            throw new AdminException("No M2EEProfiler is running at this moment");
        }
        return result;
    }

}
