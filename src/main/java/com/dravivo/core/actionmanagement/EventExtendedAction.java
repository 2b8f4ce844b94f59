/*
 * Wraps a CoreAction so that registered listeners can add before actions, one replacement action
 * and after actions around it. execute() first runs checkListeners, which asks each listener
 * whether it applies to the wrapped action and collects its EventActionInfo entries and any
 * replacement. It then copies the wrapper's execution type onto the wrapped action's context and
 * hands control to the subclass's executeAction. Subclasses read the collected lists through the
 * final getters and build each triggered action with createEventAction.
 */
package com.dravivo.core.actionmanagement;

import com.google.common.collect.Lists;
import com.dravivo.core.action.Context;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.actionmanagement.ActionListener;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.actionmanagement.EventActionInfo;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.UserAction;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Represents purely a CoreAction wrapper that can hold other
 * actions. Once an action is executed all the action listeners are
 * checked if they should trigger a before and/or after action.
 * 
 */
public abstract class EventExtendedAction<T extends CoreAction<R>,R> extends CoreAction<R>
{

	/**
	 * Package-visible because subclasses overwrite it with the replacement before running, so
	 * later reads of its context and event objects see the replacement.
	 */
	T action = null;
	protected Object[] params;
	private final List<EventActionInfo> before = Lists.newArrayList();
	private final List<EventActionInfo> after = Lists.newArrayList();
	/**
	 * Stays null until a matching listener names a replacement, and a second such listener causes
	 * a throw.
	 */
	private T replaceAction;
	private final List<ActionListener<T>> listeners;

	public EventExtendedAction(
			T toExecute,
			List<ActionListener<T>> listeners, 
			Object ... params)
	{
		// A null toExecute fails here with a NullPointerException, before the listener check.
		super(toExecute.getContext());
		
		if(listeners == null)
			throw new IllegalArgumentException("Actionlisteners should not be null");
		
		this.action = toExecute;
		this.params = params;
		this.listeners = listeners;
		// Built during construction, before checkListeners runs, so the before and after lists are
		// still empty and replace is null at that point.
		this.setMetaInfo(buildDescription());
	}

	private JSONObject buildDescription()
	{
		JSONObject json = new JSONObject();
		json.put("type", "EventExtendedAction");
		if(action != null)
			json.put("action", action.getMetaInfo());
		
		json.put("before", (Object) before);
		json.put("replace", replaceAction);
		json.put("after", (Object) after);
		
		return json;
	}

	@Override
	public R execute() throws Exception
	{
		 Object feedback = null;
	
		// Must run before executeAction, because the before, after and replace getters only return
		// what this call collected.
		checkListeners();
			
		action.getContext()
			.setExecutionType(getContext().getExecutionType());
		
		feedback = executeAction();
		
		return (R) feedback;
	}
	
	private void checkListeners()
	{
		for (ActionListener<T> listener : listeners)
			if (listener.check(action))
			{
				// Entries are appended in listener order, and that is the order in which
				// subclasses later run them.
				before.addAll(listener.getBefore());
				if (listener.getReplace() != null)
				{
					if (replaceAction != null)
					{
						throw new CoreRuntimeException(
								"Can't register two actions to replace an action");
					} else if (replaceAction == null)
					{
						// The replacement is created through the session component's action
						// factory, using the same params as the wrapper.
						replaceAction = (T) ((Context) getContext()).getSession().getComponent().actionFactory()
								.createJavaAction(getContext(),
										listener.getReplace(),params);
					}
				}
				after.addAll(listener.getAfter());
			}
		
	}

	protected abstract R executeAction() throws CoreException, InterruptedException, ExecutionException;

	protected final List<EventActionInfo> getBeforeActions() {
		return before;
	}

	protected final List<EventActionInfo> getAfterActions() {
		return after;
	}

	protected final T getReplaceAction() {
		return replaceAction;
	}
	
	/**
	 * If the store has a microflow with this name, the microflow gets params unchanged. Otherwise
	 * a Java action gets component and context, plus params[0] only when exactly one param is
	 * passed. For example, a single null trigger object gives [component, context, null], while
	 * none or two give [component, context].
	 */
	protected UserAction<?> createEventAction(LocalComponent component, IContext context, String actionName, Object...params)
	{
		UserAction<?> eventAction = null;
		if (component.store().getMicroflows().containsKey(actionName))
			eventAction = (UserAction<?>) component.microflowEngine()
					.createMicroflow(context, actionName, false, params);
		else {
			Object[] paramsList = params.length == 1 ? new Object[] { component, context, params[0] }
					: new Object[] { component, context };
			eventAction = component.actionFactory().createJavaAction(
					context, actionName, paramsList);
		}
		return eventAction;
	}


}
