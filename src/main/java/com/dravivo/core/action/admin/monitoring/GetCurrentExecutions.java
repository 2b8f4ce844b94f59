/*
 * Admin action "get_current_runtime_requests" that lists the requests the runtime is executing,
 * keyed by execution id. It refuses with code 2 before RUNNING. For each live context that has an
 * execution id, it records the user (or "System"), the elapsed milliseconds, the execution type,
 * and the action stack from newest to oldest as meta-info objects.
 */
package com.dravivo.core.action.admin.monitoring;

import com.dravivo.core.action.admin.RuntimeAdminAction;

import com.dravivo.core.component.MxRuntime;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.systemwideinterfaces.core.IContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.List;

public class GetCurrentExecutions extends RuntimeAdminAction{

    public GetCurrentExecutions(MxRuntime runtime) {
        super(runtime);
        this.setName("get_current_runtime_requests");
    }

    public JSONObject call(JSONObject parameters) throws AdminException, JSONException {
        if (runtime.getStatus().ordinal() < IMxRuntime.RuntimeState.RUNNING.ordinal())
            throw new AdminException("Invalid runtime state '" + runtime.getStatus() + "', try starting first.", 2);
        JSONObject result = new JSONObject();
        // The runtime hands out weak references. A context already collected yields null and is
        // skipped, as is one without an execution id.
        for (WeakReference<? extends IContext> weakContextReference : runtime.getCurrentExecutions()) {
            IContext context = weakContextReference.get();
            if (context != null && context.getExecutionId() != null) {
                processContext(context, result);
            }
        }
        return result;
    }

    private void processContext(IContext context, JSONObject result) {
        JSONObject obj = new JSONObject();
        obj.put("user", (context.getSession().isSystemSession() ? "System" : context.getSession().getUser().getName()));
        // Milliseconds since the request started, measured at the moment of this call.
        obj.put("request_duration", System.currentTimeMillis() - context.getRequestStartTime());
        obj.put("type", context.getExecutionType());
        JSONArray stackTrace = new JSONArray();
        List<CoreAction<?>> actionStack = context.getActionStack();
        // Walks from the top of the stack down. For a stack [A, B, C] with C pushed last, the
        // array is [C's info, B's info, A's info].
        for (int x = actionStack.size() - 1; x >= 0; x--) {
            CoreAction<?> actionUnderExecution = actionStack.get(x);
            stackTrace.put(getActionDescription(actionUnderExecution));
        }
        obj.put("action_stack", stackTrace);
        // Entries are keyed by execution id, so a later context with the same id replaces the
        // earlier one.
        result.put(context.getExecutionId(), obj);
    }

    private JSONObject getActionDescription(CoreAction<?> actionUnderExecution) {
        // A null slot in the stack becomes an empty JSON object instead of failing.
        if (actionUnderExecution == null) {
            return new JSONObject();
        }
        return actionUnderExecution.getMetaInfo();
    }

}
