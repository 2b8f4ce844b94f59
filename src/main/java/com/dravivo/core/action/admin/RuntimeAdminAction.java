/*
 * Abstract base for admin actions that need the runtime: it keeps the runtime for subclasses and
 * forwards the inherited execute entry point unchanged to call, which each subclass implements.
 */
package com.dravivo.core.action.admin;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RuntimeAdminAction extends AdminAction {

    protected final MxRuntime runtime;

    public RuntimeAdminAction(MxRuntime runtime) {
        this.runtime = runtime;
    }

    @Override
    public JSONObject execute(JSONObject jsonObject) throws AdminException, JSONException {
        return call(jsonObject);
    }

    public abstract JSONObject call(JSONObject argument) throws AdminException, JSONException;

}
