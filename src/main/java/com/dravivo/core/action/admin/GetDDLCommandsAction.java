/*
 * Admin action "get_ddl_commands" that reports how many DDL commands the runtime holds and, on
 * request, the commands themselves.
 */
package com.dravivo.core.action.admin;

import com.google.common.collect.Lists;
import com.dravivo.core.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class GetDDLCommandsAction extends RuntimeAdminAction {

    public GetDDLCommandsAction(MxRuntime runtime) {
        super(runtime);
        this.setName("get_ddl_commands");
    }

    @Override
    public JSONObject call(JSONObject parameters) throws AdminException, JSONException {
        // optBoolean yields false when "verbose" is absent or not a boolean.
        boolean verbose = parameters.optBoolean("verbose");
        JSONObject result = new JSONObject();
        List<String> commandList = runtime.getDDLCommandList();
        result.put("count", commandList.size());
        // With three commands and verbose off the result is {"count":3}. The list is added only
        // when verbose is on and it is not empty, and it is copied into a new ArrayList first.
        if (commandList.size() > 0 && verbose) {
            result.put("ddl_commands", Lists.newArrayList(commandList) );
        }
        return result;
    }

}
