package com.dravivo.core.actionmanagement;

import com.dravivo.core.action.Context;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.core.actionmanagement.ActionListener;
import com.dravivo.core.actionmanagement.ActionState;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.actionmanagement.EventActionInfo;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserAction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Runs before and after event actions through futures from the component core, then waits on each
 * future in turn.
 */
public final class AsyncEventExtendedAction<T extends CoreAction<R>, R> extends EventExtendedAction<T,R>
{

	private LocalComponent component;

	public AsyncEventExtendedAction(
			LocalComponent component,
			T toExecute,
			List<ActionListener<T>> listeners, 
			Object ... params)
	{
		super(toExecute,listeners,params);
		this.component = component;
	}

	/**
	 * Runs the before actions, then the (possibly replaced) main action, then the after actions.
	 * @return the result of the main action, or null when a before action stopped execution
	 * @throws CoreException 
	 * @throws ExecutionException 
	 * @throws InterruptedException 
	 */
	@Override
	protected R executeAction() throws CoreException, InterruptedException, ExecutionException 
	{

		// Trigger event actions before
		List<Future<?>> beforeFutures = executeTriggeredActions(
				getContext(), getBeforeActions());
		// False when a before action returned false without raising; the loop stops there, so
		// later before actions are not awaited.
		boolean beforeCompleted = awaitTriggeredBeforeActionsCompletion(
				beforeFutures, getBeforeActions());

		// Execute main actions
		Object feedback = null;
		// A failed before action sets ERROR state, which also skips the main action and all after
		// actions.
		if (beforeCompleted && getState() != ActionState.ERROR) {
			try {
				// A listener's replacement overwrites the wrapped action for good, so after
				// actions and their event objects come from the replacement.
				if (getReplaceAction() != null)
					action = getReplaceAction();
				Future<?> actionFuture = component.actionManager()
						.executeWithoutEvent(action);

					// Blocks until the main action finishes; a failure surfaces as
					// ExecutionException and propagates unchanged.
					feedback =((Future<R>)actionFuture).get();
					
			} catch (ExecutionException e) {
				throw e;
			}
			// Trigger after events
			List<Future<?>> afterFutures = executeTriggeredActions(
					action.getContext(), getAfterActions());
			awaitTriggeredAfterActionsCompletion(afterFutures);
		}
		return (R) feedback;

	}

	/**
	 * Starts one event action per trigger object, or one without an object when the action has no
	 * event objects.
	 */
	protected List<Future<?>> executeTriggeredActions(IContext context,
			List<EventActionInfo> actions) {
		List<Future<?>> futures = new ArrayList<>();
		for (EventActionInfo eventInfo : actions) {
			// With event objects, each before action has one future per object, in this order.
			if (action.getEventObjects().size() > 0) {
				for (IDravivoObject triggerObject : action
						.getEventObjects()) {
					UserAction<?> eventAction = createEventAction(
							component, (Context)context, eventInfo.actionName,
							triggerObject);
					futures.add(component.core().execute(eventAction));
				}
			} else {
			
					UserAction<?> eventAction = createEventAction(
							component, (Context)context, eventInfo.actionName);
					futures.add(component.core().execute(eventAction));
			}

		}
		return futures;
	}

	protected boolean awaitTriggeredBeforeActionsCompletion(
			List<Future<?>> beforeFutures, List<EventActionInfo> beforeActions) {
		boolean beforeCompleted = true;
		int index = 0;
		for (Future<?> beforeResult : beforeFutures) {
			try {
				// Unboxing fails if a before action returns a non-boolean or null; that is caught
				// below and turns into ERROR state.
				beforeCompleted = (boolean) beforeResult.get();
				if (beforeCompleted) {
					index++;
				} else {
					// Each before action has one future per event object (or one without event
					// objects), so the future's position divided by that count gives the action.
					EventActionInfo eventActionInfo = beforeActions.get(beforeFutures.indexOf(beforeResult) / Math.max(1, action.getEventObjects().size()));
					if (eventActionInfo.raiseExceptionOnFalse)
						throw new DravivoRuntimeException("Before action '"
								+ eventActionInfo.actionName
								+ "' returned false, aborting main action execution.");
					else
						break;
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				setException(e);
				setState(ActionState.ERROR);
				break;
			} catch (Exception e) {
				// Errors, including the raised "returned false" exception, are recorded rather
				// than thrown; waiting continues with the remaining futures.
				setException(e);
				setState(ActionState.ERROR);
			}
		}
		return beforeCompleted;

	}

	protected void awaitTriggeredAfterActionsCompletion(
			List<Future<?>> afterFutures) {
		// Handle asynchronicity and get future results
		for (Future<?> afterResult : afterFutures) {
			try {
				// wait for action execution to complete
				afterResult.get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				setException(e);
				setState(ActionState.ERROR);
				break;
			} catch (Exception e) {
				// After action failures are recorded and the rest are still awaited.
				setException(e);
				setState(ActionState.ERROR);
			}
		}

	}
}
