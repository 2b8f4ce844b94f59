/*
 * Passes the caller's parameters to the runtime configuration's updateConfiguration, under the
 * admin action name "update_configuration", and answers with an empty JSON object.
 */
package com.dravivo;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.core.conf.Configuration;
import com.dravivo.m2ee.api.AdminException;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelReloadAdminAction extends RuntimeAdminAction {
    private final Configuration configuration;

    public ModelReloadAdminAction(MxRuntime runtime) {
        super(runtime);
        this.setName("update_configuration");
        // The configuration is fetched once at construction, so every call updates this same
        // object.
        this.configuration = runtime.getConfiguration();
    }

    @Override
    public JSONObject executeAction(JSONObject params) throws AdminException, JSONException {
        this.configuration.updateConfiguration(params, true);
        return new JSONObject();
    }
}
