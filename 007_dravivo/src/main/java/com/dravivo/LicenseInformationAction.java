/*
 * Reports license data as JSON: the verified license details under "license" when there are any,
 * plus the hashed license id under "license_id".
 */
package com.dravivo;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.core.util.license.LicenseUtil;
import com.dravivo.core.util.license.LicenseVerificationException;
import com.dravivo.core.util.license.LicenseVerifier;
import com.dravivo.m2ee.api.AdminException;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseInformationAction extends AdminAction {

    public LicenseInformationAction(MxRuntime runtime) {
        super(runtime);
        setName("get_license_information");
        setDescription("Return license info");
    }

    @Override
    public JSONObject execute(JSONObject params) throws AdminException, JSONException {
        JSONObject response = new JSONObject();
        try {
            JSONObject licenseInfo = LicenseVerifier.getLicenseInformation();
            // When there are no license details the "license" key is simply absent; "license_id"
            // is still written.
            if (licenseInfo != null) {
                response.put("license", licenseInfo);
            }
            response.put("license_id", LicenseUtil.getHashedLicenseID());
            return response;
        } catch (LicenseVerificationException e) {
            throw new AdminException("Couldn't read license information", e);
        }
    }
}
