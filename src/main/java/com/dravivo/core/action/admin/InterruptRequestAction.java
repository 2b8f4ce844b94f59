/*
 * Admin action "interrupt_request" that looks up the execution context for the given "request_id"
 * and interrupts its thread. It returns {"result":false} when no context matches; otherwise it
 * logs a warning with the thread name and action stack, interrupts the thread, and returns
 * {"result":true}.
 */
package com.dravivo.core.action.admin;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.systemwideinterfaces.core.IContext;
import org.json.JSONException;
import org.json.JSONObject;
import com.dravivo.util.Exceptions;

public class InterruptRequestAction extends RuntimeAdminAction {

    public InterruptRequestAction(MxRuntime runtime) {
        super(runtime);
        this.setName("interrupt_request");
    }

    public JSONObject call(JSONObject parameters) throws AdminException, JSONException {
        String requestId = parameters.getString("request_id");
        IContext context = runtime.getExecutionContext(requestId);
        if (context == null) {
            return new JSONObject().put("result", false);
        }
        runtime
            .getLogger("Core")
            .warn(
                "Terminating runtime thread '"
                    + context.getExecutionThread().getName()
                    + "' due to administrator command:\n"
                    + Exceptions.buildActionStacktrace(context.getActionStack())
            )
        ;
        // Thread.interrupt only sets the interrupt flag. The request stops only if the code
        // running on that thread reacts to the flag.
        context.getExecutionThread().interrupt();
        return new JSONObject().put("result", true);
    }

}
