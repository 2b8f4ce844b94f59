/*
 * Admin action "execute_ddl_commands" that has the runtime run its DDL commands, ignores its
 * parameters, and returns an empty JSON object.
 */
package com.dravivo.core.action.admin;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;
import org.json.JSONException;
import org.json.JSONObject;

public class ExecuteDDLCommandsAction extends RuntimeAdminAction {

    public ExecuteDDLCommandsAction(MxRuntime runtime) {
        super(runtime);
        this.setName("execute_ddl_commands");
    }

    @Override
    public JSONObject call(JSONObject parameters) throws AdminException, JSONException {

        runtime.executeDDLCommands();

        return new JSONObject();
    }

}
