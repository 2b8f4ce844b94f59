/*
 * Admin action "update_configuration" that hands the whole params object to the configuration
 * captured from the runtime at construction, then returns an empty result.
 */
package com.dravivo;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.core.conf.Configuration;
import com.dravivo.m2ee.api.AdminException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateConfigurationAction extends BaseAdminAction {
    private final Configuration configuration;

    public UpdateConfigurationAction(MxRuntime runtime) {
        super(runtime);
        this.setName("update_configuration");
        this.configuration = runtime.getConfiguration();
    }

    @Override
    public JSONObject run(JSONObject params) throws AdminException, JSONException {
        // Every key in params is passed through; this action does no filtering of its own.
        this.configuration.updateConfiguration(params, true);
        return new JSONObject();
    }
}
