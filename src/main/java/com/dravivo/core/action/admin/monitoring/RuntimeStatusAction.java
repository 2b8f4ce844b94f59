/*
 * Admin action named runtime_status that ignores its argument and returns the runtime's current
 * status, in string form, under the key "status".
 */
package com.dravivo.core.action.admin.monitoring;

import com.dravivo.core.action.admin.RuntimeAdminAction;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;
import org.json.JSONException;
import org.json.JSONObject;

public class RuntimeStatusAction extends RuntimeAdminAction {

    public RuntimeStatusAction(MxRuntime runtime) {
        super(runtime);
        setName("runtime_status");
        setDescription("Runtime Status");
    }

    @Override
    public JSONObject call(JSONObject argument) throws AdminException, JSONException {
        JSONObject status = new JSONObject();
        status.put("status", runtime.getStatus().toString());
        return status;
    }

}
