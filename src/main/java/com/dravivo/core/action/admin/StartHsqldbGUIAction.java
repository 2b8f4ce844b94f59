/*
 * Admin action named start_hsqldb_gui that asks the runtime to start its HSQLDB GUI and returns an
 * empty JSON object.
 */
package com.dravivo.core.action.admin;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import org.json.JSONException;
import org.json.JSONObject;

public class StartHsqldbGUIAction extends RuntimeAdminAction {
    
    public StartHsqldbGUIAction(MxRuntime runtime) {
        super(runtime);
        setName("start_hsqldb_gui");
    }

    @Override
    public JSONObject call(JSONObject argument) throws AdminException, JSONException {
        try {
            runtime.startHsqldbGUI();
        } catch (DravivoRuntimeException e) {
            // Only the localized message is carried over; the original exception is not attached
            // as a cause.
            throw new AdminException(e.getLocalizedMessage());
        }
        return new JSONObject();
    }

}
