/*
 * Admin action registered as "get_license_information" that ignores its params and returns the
 * license state as JSON. It asks a LicenseVerifier, built over the main component's license
 * utility, for the license details, and adds the hashed license ID.
 */
package com.dravivo.core.action.admin.licensing;

import com.dravivo.core.action.admin.RuntimeAdminAction;
import com.dravivo.core.component.MxRuntime;
import com.dravivo.core.util.license.LicenseUtil;
import com.dravivo.core.util.license.LicenseVerificationException;
import com.dravivo.core.util.license.LicenseVerifier;
import com.dravivo.m2ee.api.AdminException;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLicenseInfoAction extends RuntimeAdminAction {
    public GetLicenseInfoAction(MxRuntime runtime) {
        super(runtime);
        this.setName("get_license_information");
        this.setDescription("Return license info");
    }

    @Override
    public JSONObject call(JSONObject params) throws AdminException, JSONException {
        try {
            final JSONObject result = new JSONObject();
            final LicenseUtil licenseUtil = runtime.getMainComponent().licenseUtil();
            final LicenseVerifier verifier = new LicenseVerifier(licenseUtil);
            final JSONObject licenseInformation = verifier.getLicenseInformation();
            // When the verifier returns null the "license" key is left out, but "license_id" is
            // still added.
            if (licenseInformation != null) {
                result.put("license", licenseInformation);
            }
            result.put("license_id", licenseUtil.getHashedLicenseID());

            return result;
        } catch (LicenseVerificationException e) {
            // Only verification failures are wrapped into AdminException; other exceptions
            // propagate unchanged.
            throw new AdminException("Couldn't read license information", e);
        }
    }
}
