/*
 * Interrupts the thread that runs the request with the given id, under the admin action name
 * "interrupt_request". It first logs a warning with the thread's name and action stack trace. The
 * "result" field tells whether a matching execution context was found.
 */
package com.dravivo;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.util.Exceptions;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreadDumpAdminAction extends RuntimeAdminAction {
    public ThreadDumpAdminAction(MxRuntime runtime) {
        super(runtime);
        this.setName("interrupt_request");
    }

    @Override
    public JSONObject executeAction(JSONObject params) throws AdminException, JSONException {
        // getString throws JSONException when "request_id" is missing.
        String request_id = params.getString("request_id");
        IContext executionContext = this.runtime.getExecutionContext(request_id);
        if (executionContext == null) {
            // With no execution context for the id, nothing is interrupted and result is false.
            return (new JSONObject()).put("result", false);
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("Terminating runtime thread '").append(executionContext.getExecutionThread().getName()).append("' due to administrator command:\n").append(Exceptions.buildActionStacktrace(executionContext.getActionStack()));
            this.runtime.getLogger("Core").warn(sb.toString());
            // interrupt only sets the thread's interrupt flag, so the request stops where its code
            // reacts to that flag.
            executionContext.getExecutionThread().interrupt();
            return (new JSONObject()).put("result", true);
        }
    }
}
