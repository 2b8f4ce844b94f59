/*
 * Admin action registered under the name update_configuration. It hands the request JSON to the
 * runtime's Configuration with apply set to true, and it answers with an empty JSON object.
 */
package com.dravivo.core.action.admin;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.core.conf.Configuration;
import com.dravivo.m2ee.api.AdminException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updates the configuration
 */
public class UpdateConfigurationAction extends RuntimeAdminAction {
    private final Configuration configuration;

    public UpdateConfigurationAction(MxRuntime runtime) {
        super(runtime);
        setName("update_configuration");
        // Fetched once here, so every later call uses the Configuration the runtime held at
        // construction.
        configuration = runtime.getConfiguration();
    }

    @Override
    public JSONObject call(JSONObject obj) throws AdminException, JSONException {
        configuration.updateConfiguration(obj, true);
        return new JSONObject();
    }

}
