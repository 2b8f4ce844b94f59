package com.dravivo.core.actionmanagement;

import com.dravivo.ExtendedContext;
import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Class that combines an {@link ActionListener} argument execution with an {@link ActionListener} argument {@link CoreAction}. If the arguments
 * execution results in {@code CoreAction} state {@link CoreAction#ActionState#ERROR} the {@code call} method returns <code>null</code> and no
 * arguments after action listener is fired.
 * 
 * 
 * @param <T>
 *            the event extended action type {@code T extends CoreAction&lt;R&gt;}
 * @param <R>
 *            The return type of the {@code coreAction}
 */
public final class AsyncEventExtendedAction<T extends CoreAction<R>, R> extends EventExtendedAction<T, R>
{
	public AsyncEventExtendedAction(T action, List<ActionListener<T>> actionListeners, Object... eventObjects) {
		super(action, actionListeners, eventObjects);
	}

	@Override
	protected R executeAction() throws CoreException, InterruptedException, ExecutionException {
		List<Future<R>> ftList = this.executeTriggeredActions(super.getContext(), super.getBeforeActions());
		R result = null;

		// A failure in a before-listener sets the ERROR state, which also blocks the main action.
		boolean wait = awaitTriggeredBeforeActionsCompletion(ftList, super.getBeforeActions());
		CoreAction.ActionState coreActionState = super.getState();
		if (wait && coreActionState != CoreAction.ActionState.ERROR)
		{
			try {
				// a replacing action takes the place of the original action, also for the after actions
				if (super.getReplaceAction() != null)
					action = super.getReplaceAction();
				Future<R> mainTask = super.getComponent().actionManager().executeWithoutEvent(action);
				result = mainTask.get();
			} catch (ExecutionException e) {
				throw e;
			}
			ftList = this.executeTriggeredActions(action.getContext(), super.getAfterActions());
			
			awaitTriggeredAfterActionsCompletion(ftList);
		}
		
		return result;
	}

	protected List<Future<R>> executeTriggeredActions(IContext context, List<EventActionInfo> actions) {
		
		List<Future<R>> ftList = new ArrayList<>();
		final ExtendedContext eCtx = (ExtendedContext) context;
		
		for (EventActionInfo info : actions) {
			final LocalComponent cs = info.component;
			
			// If the action listener had object parameters,
			// execute an action per object parameter
			if (action.getEventObjects().size() > 0) 
			{
				for (IDravivoObject eventObject : action.getEventObjects()) 
				{
					ftList.add(cs.core().execute(this.createEventAction(cs, eCtx,
							info.actionName, eventObject)));
				}
			}
			else
			{
				ftList.add(cs.core().execute(this.createEventAction(cs, eCtx,
						info.actionName)));	
			}

		}
		
		return ftList;
	}

	protected boolean awaitTriggeredBeforeActionsCompletion(List<Future<R>> ftList, List<EventActionInfo> actions) {

		// wait for safefy-checks to be executed before executing the main
		// action
		boolean wait = true;
		int idx = 0; // index of action
		for(Future<R> actionResult : ftList)
		{
			try
			{
				R o = actionResult.get();
				// Before-listeners must return a Boolean. Any other result causes a
				// ClassCastException, which is recorded as an error.
				wait = (Boolean) o;
				if (wait)
				{
					idx = idx+1; // increment when asynchronously reach completion of each safety-check
				} else {
					// Each listener has one future per event object (or one without event objects),
					// so the future's position divided by that count gives the failing listener.
					EventActionInfo info = actions.get(ftList.indexOf(actionResult) / Math.max(1, action.getEventObjects().size()));
					if(info.raiseExceptionOnFalse) {
						// This exception is caught just below, so it ends up as the ERROR state
						// and not as a thrown exception.
						throw new DravivoRuntimeException("Before action '" + info.actionName + "' returned false, aborting main action execution.");
					}
					break; // first failing action will lead to the stop of future-checks as well
				}
			}
			catch(InterruptedException e)
			{
				Thread.currentThread().interrupt();
				this.setException(e);
				this.setState(CoreAction.ActionState.ERROR);
				break;
			}
			catch(Exception e)
			{
				// Waiting continues on the remaining futures after an error, and only the last
				// exception is kept.
				this.setException(e);
				this.setState(CoreAction.ActionState.ERROR);
			}
		}
		return wait;
	}

	protected void awaitTriggeredAfterActionsCompletion(List<Future<R>> ftList) {

		for(Future<R> actionResult : ftList)
		{
			try
			{
				// ignore result
				actionResult.get();
			}
			catch(InterruptedException e)
			{
				Thread.currentThread().interrupt();
				this.setException(e);
				this.setState(CoreAction.ActionState.ERROR);
				break;
			}
			catch(Exception e)
			{
				// Failures in after-listeners do not change the returned result, but the last one
				// is recorded and the state is set to ERROR.
				this.setException(e);
				this.setState(CoreAction.ActionState.ERROR);
			}
		}
	}

}
