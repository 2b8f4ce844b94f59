package com.dravivo.core.action.admin.monitoring;

import com.dravivo.core.action.admin.RuntimeAdminAction;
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

public class GetCurrentExecutions extends RuntimeAdminAction
{
	private final ActionManager actionManager;

	public GetCurrentExecutions(MxRuntime runtime, ActionManager actionManager)
	{
		super(runtime);
		this.actionManager = actionManager;
		setName("get_current_runtime_requests");
	}

	@Override
	public JSONObject call(JSONObject params) throws AdminException, JSONException
	{
		// Relies on the declaration order of RuntimeState: any state declared before RUNNING is
		// rejected with code 2.
		if (this.runtime.getStatus().ordinal() < IMxRuntime.RuntimeState.RUNNING.ordinal())
			throw new AdminException("Invalid runtime state '" + this.runtime.getStatus() + "', try starting first.", 2);

		JSONObject response = new JSONObject();
		final List<WeakReference<IContext>> snapshot = this.runtime.getCurrentExecutions();
		// The runtime holds these contexts weakly, so a context may already have been collected
		// and the reference cleared.
		for (WeakReference<IContext> weakRef : snapshot)
		{
			// check the reference isn't cleared (nulled) in the mean time...
			IContext context = weakRef.get();
			// Request contexts without an execution id are skipped, because the id is the key in
			// the response.
			if (context != null && context.getExecutionId() != null)
				processContext(context, response);
		}
		// Background job contexts are added without the null or execution id checks used for
		// requests above.
		for (List<BackgroundJob> jobs : this.actionManager.getBackgroundJobs().values())
			for (BackgroundJob job : jobs)
				processContext(job.jobContext, response);

		return response;
	}

	/**
	 * Processes the context and puts it into the executions object
	 * @param context The context that needs to be added to the executions object
	 * @param executions The executions object which will contain information about the context
	 */
	private void processContext(IContext context, JSONObject executions)
	{
		JSONObject execution = new JSONObject();

		ISession session = context.getSession();
		// System sessions are reported as "System" and are never asked for a user.
		String user = session.isSystemSession() ? "System" : session.getUser().getName();

		execution.put("user", user);
		// Elapsed milliseconds so far. For example, a request started 1,500 ms ago reports 1500.
		execution.put("request_duration", System.currentTimeMillis() - context.getRequestStartTime());
		execution.put("type", context.getExecutionType());

		JSONArray actionStack = new JSONArray();
		List<CoreAction<?>> actions = context.getActionStack();

		// Walks the list from the end, so the last action in the list comes first in the output
		// array.
		for (int i = actions.size() - 1; i >= 0; i--)
			actionStack.put(getActionDescription(actions.get(i)));

		execution.put("action_stack", actionStack);
		executions.put(context.getExecutionId(), execution);
	}

	/**
	 * Fetches the meta information from an action.
	 * 
	 * @param action The action to fetch the meta info from
	 * @return The meta info of the action
	 */
	private JSONObject getActionDescription(CoreAction<?> action)
	{
		JSONObject actionDescription;

		// A null slot in the stack becomes an empty object, so array positions still match the
		// stack.
		if (action == null)
			actionDescription = new JSONObject();
		else
			actionDescription = action.getMetaInfo();

		return actionDescription;
	}
}
