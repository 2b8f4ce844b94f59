/*
 * Admin action "get_license_information" that returns the license data, when there is any,
 * together with a hashed license ID. A failure to read the license becomes an AdminException.
 */
package com.dravivo;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.core.util.license.LicenseUtil;
import com.dravivo.core.util.license.LicenseVerificationException;
import com.dravivo.core.util.license.LicenseVerifier;
import com.dravivo.m2ee.api.AdminException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLicenseInformationAction extends BaseAdminAction {
    public GetLicenseInformationAction(MxRuntime runtime) {
        super(runtime);
        this.setName("get_license_information");
        this.setDescription("Return license info");
    }

    @Override
    public JSONObject run(JSONObject params) throws AdminException, JSONException {
        try {
            JSONObject livc = new JSONObject();
            JSONObject license = LicenseVerifier.getLicenseInformation();
            // When no license information is available, the "license" key is left out, but
            // "license_id" is still added below.
            if (license != null)
                livc.put("license", license);
            livc.put("license_id", LicenseUtil.getHashedLicenseID());
            return livc;
        } catch (LicenseVerificationException e) {
            throw new AdminException("Couldn't read license information", e);
        }
    }
}
