package com.dravivo.basis.action.admin;

import com.dravivo.basis.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.thirdparty.org.json.JSONException;
import com.dravivo.thirdparty.org.json.JSONObject;

/**
 * Reports only the runtime state name, taken from the status enum's toString.
 */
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
