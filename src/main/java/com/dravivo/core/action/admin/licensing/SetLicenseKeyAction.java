/*
 * Admin action registered as "set_license" that verifies and stores the key given in the
 * "license_key" param, then returns an empty JSON object. The license is initialized again only
 * when the runtime is currently RUNNING.
 */
package com.dravivo.core.action.admin.licensing;

import com.dravivo.core.action.admin.RuntimeAdminAction;
import com.dravivo.core.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IMxRuntime;
import org.json.JSONException;
import org.json.JSONObject;

public class SetLicenseKeyAction extends RuntimeAdminAction {

    public SetLicenseKeyAction(MxRuntime runtime) {
        super(runtime);
        this.setName("set_license");
        this.setDescription("Set license key");
    }

    @Override
    public JSONObject call(JSONObject params) throws AdminException, JSONException {
        // A missing key fails before the license utility is touched.
        if (!params.has("license_key"))
            throw new AdminException("Action requires 'license_key' param");

        String licenseKey = params.getString("license_key");

        runtime.getMainComponent().licenseUtil().verifyAndSetLicenseKey(licenseKey);
        // In any other runtime state the key is stored but initializeLicense is not called here.
        if (runtime.getStatus() == IMxRuntime.RuntimeState.RUNNING)
            runtime.getMainComponent().licenseUtil().initializeLicense();

        return new JSONObject();
    }

}
