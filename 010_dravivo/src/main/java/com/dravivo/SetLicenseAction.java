/*
 * Admin action "set_license" that verifies and stores the license key from the params. If the
 * runtime is already running, it also initializes the license right away.
 */
package com.dravivo;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IMxRuntime;

import org.json.JSONException;
import org.json.JSONObject;

public class SetLicenseAction extends BaseAdminAction {
    public SetLicenseAction(MxRuntime runtime) {
        super(runtime);
        this.setName("set_license");
        this.setDescription("Set license key");
    }

    @Override
    public JSONObject run(JSONObject params) throws AdminException, JSONException {
        // The key is checked first, so a missing key yields an AdminException with a clear message
        // rather than a JSONException from getString.
        if (!params.has("license_key"))
            throw new AdminException("Action requires 'license_key' param");
        String licenseKey = params.getString("license_key");
        runtime.getMainComponent().licenseUtil().verifyAndSetLicenseKey(licenseKey);
        // Only a RUNNING runtime initializes the license here; in any other state the action just
        // sets the key.
        if (runtime.getStatus() == IMxRuntime.RuntimeState.RUNNING) {
            runtime.getMainComponent().licenseUtil().initializeLicense();
        }
        return new JSONObject();
    }
}
