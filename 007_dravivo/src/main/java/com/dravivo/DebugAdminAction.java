/*
 * Asks the runtime to start the HSQLDB GUI, under the admin action name "start_hsqldb_gui", and
 * returns an empty JSON object on success.
 */
package com.dravivo;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugAdminAction extends RuntimeAdminAction {
    public DebugAdminAction(MxRuntime runtime) {
        super(runtime);
        this.setName("start_hsqldb_gui");
    }

    @Override
    public JSONObject executeAction(JSONObject params) throws AdminException, JSONException {
        try {
            // A DravivoRuntimeException becomes an AdminException carrying only its message,
            // without a code.
            this.runtime.startHsqldbGUI();
            // The result carries no data, so success is signalled only by the absence of an
            // exception.
            return new JSONObject();
        } catch (DravivoRuntimeException e) {
            throw new AdminException(e.getLocalizedMessage());
        }
    }
}
