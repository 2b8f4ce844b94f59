/*
 * Admin action "start_hsqldb_gui" that asks the runtime to start its HSQLDB GUI and returns an
 * empty JSON object.
 */
package com.dravivo;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;

import org.json.JSONException;
import org.json.JSONObject;

public class StartHsqldbGuiAction extends BaseAdminAction {

    public StartHsqldbGuiAction(MxRuntime runtime) {
        super(runtime);
        this.setName("start_hsqldb_gui");
    }

    @Override
    public JSONObject run(JSONObject input) throws AdminException, JSONException {
        // Params are ignored
        runtime.startHsqldbGUI();
        return new JSONObject();
    }

}
