/*
 * Answers the "about" admin request by copying every entry of the runtime's about map into a new
 * JSON object and returning that object.
 */
package com.dravivo;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutAction extends AdminAction {

    public AboutAction(MxRuntime runtime) {
        super(runtime);
        setName("about");
        setDescription("About Dravivo Runtime");
    }

    @Override
    public JSONObject execute(JSONObject params) throws AdminException,
            JSONException {
        JSONObject about = new JSONObject();
        // Values are copied unchanged; with org.json, putting a null value leaves that key out of
        // the result.
        for (Map.Entry<String, ?> entry : runtime.about().entrySet()) {
            about.put(entry.getKey(), entry.getValue());
        }
        return about;
    }
}
