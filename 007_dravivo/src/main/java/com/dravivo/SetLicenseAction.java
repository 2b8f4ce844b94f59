/*
 * Installs a license key passed as "license_key". The key is verified and stored first, and the
 * license is initialized right away only when the runtime is RUNNING. Returns an empty object on
 * success.
 */
package com.dravivo;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IMxRuntime;

import org.json.JSONException;
import org.json.JSONObject;

public class SetLicenseAction extends AdminAction {

    public SetLicenseAction(MxRuntime runtime) {
        super(runtime);
        setName("set_license");
        setDescription("Set license key");
    }

    @Override
    public JSONObject execute(JSONObject params) throws AdminException, JSONException {
        // A missing key is refused before anything is changed.
        if (!params.has("license_key")) {
            throw new AdminException("Action requires 'license_key' param");
        }
        String licenseKey = params.getString("license_key");
        runtime.getMainComponent().licenseUtil().verifyAndSetLicenseKey(licenseKey);
        // If verification throws, this step is never reached.
        if (runtime.getStatus() == IMxRuntime.RuntimeState.RUNNING) {
            runtime.getMainComponent().licenseUtil().initializeLicense();
        }
        return new JSONObject();
    }

}
