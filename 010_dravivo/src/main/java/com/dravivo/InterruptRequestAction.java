/*
 * Admin action "interrupt_request" that finds the execution context for a request ID, logs a
 * warning with that context's action stack trace, interrupts its thread, and replies with whether
 * a context was found.
 */
package com.dravivo;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.util.Exceptions;

import org.json.JSONException;
import org.json.JSONObject;

public class InterruptRequestAction extends BaseAdminAction {
    public InterruptRequestAction(MxRuntime runtime) {
        super(runtime);
        setName("interrupt_request");
    }

    @Override
    public JSONObject run(JSONObject params) throws AdminException, JSONException {
        // getString throws JSONException when "request_id" is absent.
        String requestHandlerId = params.getString("request_id");
        IContext c = runtime.getExecutionContext(requestHandlerId);
        // An unknown request ID is not treated as an error; the reply is simply result false.
        if (c == null)
            return new JSONObject().put("result", false);

        runtime.getLogger("Core")
        .warn("Terminating runtime thread '" + c.getExecutionThread().getName() + "' due to administrator command:\n" +
                Exceptions.buildActionStacktrace(c.getActionStack()));
        // Interrupting only sets the thread's interrupt flag. Whether the running code actually
        // stops depends on how it responds.
        c.getExecutionThread().interrupt();
        return new JSONObject().put("result", true);
    }
}
