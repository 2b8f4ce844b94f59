package com.dravivo.basis.action.admin;

import com.dravivo.basis.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.thirdparty.org.json.JSONException;
import com.dravivo.thirdparty.org.json.JSONObject;

/**
 * Admin action "execute_ddl_commands": runs the runtime's pending DDL commands and returns an
 * empty object.
 */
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
