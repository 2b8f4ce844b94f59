/*
 * Reports how many DDL commands the runtime holds, under the admin action name "get_ddl_commands".
 * It includes the commands themselves only when the caller asks for verbose output.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.dravivo.core.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationAdminAction extends RuntimeAdminAction {
    public ConfigurationAdminAction(MxRuntime runtime) {
        super(runtime);
        this.setName("get_ddl_commands");
    }

    @Override
    public JSONObject executeAction(JSONObject params) throws AdminException, JSONException {
        // optBoolean gives false when "verbose" is absent, so by default only the count comes
        // back.
        boolean verbose = params.optBoolean("verbose");
        JSONObject result = new JSONObject();
        List commands = this.runtime.getDDLCommandList();
        result.put("count", commands.size());
        // With an empty list the "ddl_commands" key is left out even in verbose mode.
        if (commands.size() > 0 && verbose) {
            result.put("ddl_commands", Lists.newArrayList(commands));
        }

        return result;
    }
}
