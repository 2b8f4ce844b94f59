/*
 * Admin action "about" that copies the runtime's about map into a flat JSON object, one property
 * per entry with the same key and value.
 */
package com.dravivo.core.action.admin.monitoring;

import com.dravivo.core.action.admin.RuntimeAdminAction;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class AboutAction extends RuntimeAdminAction {

    public AboutAction(MxRuntime runtime) {
        super(runtime);
        this.setName("about");
        this.setDescription("About Dravivo Runtime");
    }

    @Override
    public JSONObject call(JSONObject parameters) throws AdminException, JSONException {
        JSONObject result = new JSONObject();
        Map<String, String> about = runtime.about();
        for (Map.Entry<String, String> entry : about.entrySet()) {
            // The keys come from a map, so none repeat, and each entry becomes one top-level
            // property.
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

}
