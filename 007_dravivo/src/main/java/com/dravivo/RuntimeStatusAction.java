/*
 * Reports the runtime's current state as its enum name under "status"; unlike the health-check and
 * request-listing actions, it answers in every state.
 */
package com.dravivo;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;

import org.json.JSONException;
import org.json.JSONObject;

public class RuntimeStatusAction extends AdminAction {

    public RuntimeStatusAction(MxRuntime runtime) {
        super(runtime);
        setName("runtime_status");
        setDescription("Runtime Status");
    }

    @Override
    public JSONObject execute(JSONObject params) throws AdminException,
            JSONException {
        JSONObject result = new JSONObject();
        result.put("status", runtime.getStatus().toString());
        return result;
    }
}
