/*
 * Runs a main action between listener-triggered before and after actions, each started
 * asynchronously through its component's core and then awaited in order. Before actions must each
 * yield a Boolean, and a false result stops the main action. The main action itself goes through
 * executeWithoutEvent, so its listeners are not looked up again. After actions run on the main
 * action's context. Failures of triggered actions are recorded via setException and
 * setState(ERROR) rather than rethrown.
 */
package com.dravivo.core.actionmanagement;

import com.dravivo.ExecutionContext;
import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class AsyncEventExtendedAction<T extends CoreAction<R>, R> extends EventExtendedAction<T, R> {

	public AsyncEventExtendedAction(T action, List<ActionListener<T>> actionListeners, Object... eventDependentProperties) {
		super(action, actionListeners, eventDependentProperties);
	}

	@Override
	protected R executeAction() throws CoreException, InterruptedException, ExecutionException {
		List<Future<R>> futures = executeTriggeredActions(getContext(), getBeforeActions());

		if (!awaitTriggeredBeforeActionsCompletion(futures, getBeforeActions())) {
			return null;
		}

		// ERROR here comes from a before-action future that failed, and in that case the main
		// action and the after actions are both skipped.
		if (getState() != ActionState.ERROR) {
			R result;
			try {
				if (getReplaceAction() != null) {
					action = getReplaceAction();
				}
				// The get blocks this thread until the pool finishes the main action; a failure
				// surfaces as an ExecutionException.
				result = getComponent().actionManager().executeWithoutEvent(action).get();
			} catch (ExecutionException e) {
				throw e;
			}
			// If a replacement action was taken above, its context is used here rather than the
			// original action's.
			futures = executeTriggeredActions(action.getContext(), getAfterActions());
			awaitTriggeredAfterActionsCompletion(futures);
			return result;
		} else {
			return null;
		}
	}

	protected List<Future<R>> executeTriggeredActions(IContext context, List<EventActionInfo> triggeredActions) {
		List<Future<R>> actionFutures = new ArrayList<Future<R>>();
		ExecutionContext executionContext = (ExecutionContext) context;

		for (EventActionInfo ai : triggeredActions) {
			LocalComponent component = ai.component;
			// If the main action has event objects, trigger the event action
			// for each of them
			if (action.getEventObjects().size() > 0) {
				// One future is added per event object per entry, in entry order; with 2 entries
				// and 3 event objects, futures 3 to 5 belong to the second entry.
				for (IDravivoObject eventObject : action.getEventObjects()) {
					CoreAction<R> actionToExecute = createEventAction(component, executionContext, ai.actionName,
							eventObject);
					Future<R> future = component.core().execute(actionToExecute);
					actionFutures.add(future);
				}
			} else {
				CoreAction<R> actionToExecute = createEventAction(component, executionContext, ai.actionName);
				Future<R> future = component.core().execute(actionToExecute);
				actionFutures.add(future);
			}
		}
		return actionFutures;
	}

	/**
	 * Synchronously wait for triggered action completion and record an
	 * error if a before action returned false while raiseExceptionOnFalse is set
	 */
	@SuppressWarnings("unchecked")
	protected boolean awaitTriggeredBeforeActionsCompletion(List<Future<R>> triggeredActions,
			List<EventActionInfo> eventActionInfo) {
		boolean res = true;

		Iterator<Future<R>> futureIterator = triggeredActions.iterator();
		int i = 0;
		while (futureIterator.hasNext()) {
			Future<R> f = futureIterator.next();
			try {
				// A null or non-Boolean result throws here and is handled by the general catch
				// below, which marks the action ERROR.
				res = (Boolean) f.get();
				if (res) {
					i++;
				} else {
					// Each action has one future per event object (or one without event objects),
					// so the future's position divided by that count gives the action.
					EventActionInfo ai = eventActionInfo.get(triggeredActions.indexOf(f) / Math.max(1, action.getEventObjects().size()));
					// The exception thrown here is caught by the general catch of this same try,
					// so it is recorded as the error and the loop moves on to the next future.
					if (ai.raiseExceptionOnFalse) {
						throw new DravivoRuntimeException("Before action " + "'" + ai.actionName + "'"
								+ " returned false, aborting main action execution.");
					}
					break;
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				super.setException(e);
				super.setState(ActionState.ERROR);
				break;
			} catch (Exception e) {
				super.setException(e);
				super.setState(ActionState.ERROR);
			}
		}

		return res;
	}

	/**
	 * Synchronously wait for triggered action completion and handle any
	 * exceptions that occurred.
	 */
	protected void awaitTriggeredAfterActionsCompletion(List<Future<R>> triggeredActions) {
		Iterator<Future<R>> futureIterator = triggeredActions.iterator();
		while (futureIterator.hasNext()) {
			Future<R> f = futureIterator.next();
			try {
				// Results are discarded; every future is awaited even after one fails, unless the
				// thread is interrupted.
				f.get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				super.setException(e);
				super.setState(ActionState.ERROR);
				break;
			} catch (Exception e) {
				super.setException(e);
				super.setState(ActionState.ERROR);
			}
		}
	}
}
