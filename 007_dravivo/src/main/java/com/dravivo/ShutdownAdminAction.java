/*
 * Tells the runtime to execute its DDL commands, under the admin action name
 * "execute_ddl_commands", and answers with an empty JSON object.
 */
package com.dravivo;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;

import org.json.JSONException;
import org.json.JSONObject;

public class ShutdownAdminAction extends RuntimeAdminAction {
    public ShutdownAdminAction(MxRuntime runtime) {
        super(runtime);
        this.setName("execute_ddl_commands");
    }

    @Override
    public JSONObject executeAction(JSONObject params) throws AdminException, JSONException {
        this.runtime.executeDDLCommands();
        return new JSONObject();
    }
}
