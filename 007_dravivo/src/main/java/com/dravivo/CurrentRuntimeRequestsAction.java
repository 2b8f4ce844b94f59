/*
 * Lists the requests in progress as a JSON object keyed by execution id. Contexts come from the
 * runtime's current executions and from every background job in the action manager. recordRequest
 * turns each context into its user, elapsed time, execution type and action stack. The runtime
 * must have reached at least RUNNING.
 */
package com.dravivo;

import com.dravivo.core.actionmanagement.ActionManager;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.systemwideinterfaces.core.BackgroundJob;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ISession;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentRuntimeRequestsAction extends AdminAction {

    private final ActionManager actionManager;

    public CurrentRuntimeRequestsAction(MxRuntime runtime,
                                        ActionManager actionManager) {
        super(runtime);
        this.actionManager = actionManager;
        setName("get_current_runtime_requests");
    }

    @Override
    public JSONObject execute(JSONObject params) throws AdminException,
            JSONException {

        // Compares enum ordinals, so RUNNING and any state declared after it pass; reordering the
        // RuntimeState constants changes which states are accepted.
        if (runtime.getStatus().ordinal() < IMxRuntime.RuntimeState.RUNNING.ordinal()) {
            throw new AdminException("Invalid runtime state '"
                    + runtime.getStatus() + "', try starting first.", 2);
        }

        JSONObject requests = new JSONObject();

        for (WeakReference<IContext> executionReference : runtime.getCurrentExecutions()) {
            // Executions are held weakly, so an already collected context comes back null and is
            // skipped. A context without an execution id is skipped too, since that id is the
            // output key.
            IContext executionContext = executionReference.get();
            if (executionContext != null && executionContext.getExecutionId() != null)
                recordRequest(executionContext, requests);
        }

        for (java.util.List<BackgroundJob> asyncAndOrphans : actionManager.getBackgroundJobs().values()) {
            for (BackgroundJob job : asyncAndOrphans) {
                final IContext context = job.jobContext;
                // Background job contexts are recorded without those checks.
                recordRequest(context, requests);
            }
        }

        return requests;
    }

    private void recordRequest(
            IContext context,
            JSONObject requests) {
        JSONObject contextData = new JSONObject();
        ISession session = context.getSession();
        contextData.put(
                "user",
                (session.isSystemSession()) ? "System" : session.getUser()
                        .getName());
        // Milliseconds since the request started, measured at the moment of this call.
        contextData.put("request_duration",
                System.currentTimeMillis() - context.getRequestStartTime());
        contextData.put("type", context.getExecutionType());

        JSONArray actions = new JSONArray();
        List<CoreAction<?>> stack = context.getActionStack();
        // Walks from the last element to the first, so a stack [A, B, C] is written as [C, B, A].
        for (int i = stack.size() - 1; i >= 0; i--) {
            actions.put(actionMetaInfo(stack.get(i)));
        }
        contextData.put("action_stack", actions);

        // A later context with the same execution id replaces the earlier entry.
        requests.put(context.getExecutionId(), contextData);
    }



    private JSONObject actionMetaInfo(CoreAction<?> action) {
        // A null stack entry becomes an empty object instead of failing.
        return (action == null) ? new JSONObject() : action.getMetaInfo();
    }
}
