/*
 * Admin action "about" that ignores its parameters and copies every entry of the runtime's about
 * map into a new JSON object, which it returns.
 */
package com.dravivo;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutAction extends BaseAdminAction {
    public AboutAction(MxRuntime runtime) {
        super(runtime);
        this.setName("about");
        this.setDescription("About Acme Platform");
    }

    @Override
    public JSONObject run(JSONObject params) throws AdminException, JSONException {
        JSONObject about = new JSONObject();
        // The entry type is raw, so each key is cast to String before it is put. A key of any
        // other type would throw ClassCastException.
        for (Map.Entry entry : runtime.about().entrySet())
            about.put((String) entry.getKey(), entry.getValue());
        return about;
    }
}
