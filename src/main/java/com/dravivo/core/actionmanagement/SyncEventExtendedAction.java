/*
 * Runs an event-extended action synchronously on the calling thread. Before actions run one at a
 * time and must each return a Boolean, and the first false stops the chain, throwing if its info
 * asks for that. Otherwise the replacement or original action runs through the action manager, and
 * then every after action runs. When the action has event objects, each before or after action
 * runs once per object, grouped by action.
 */
package com.dravivo.core.actionmanagement;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.actionmanagement.ActionListener;
import com.dravivo.core.actionmanagement.ActionState;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.actionmanagement.EventActionInfo;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserAction;

import java.util.List;

public final class SyncEventExtendedAction<T extends CoreAction<R>, R> extends EventExtendedAction<T, R> {

	private LocalComponent component;

	public SyncEventExtendedAction(final LocalComponent component,
			final T toExecute, final List<ActionListener<T>> listeners,
			final Object... params) {
		super(toExecute, listeners, params);
		this.component = component;
	}

	@Override
	protected R executeAction() throws CoreException {
			boolean beforeCompleted = executeBeforeActionsSync();

			// Execute main actions
			Object feedback = null;
			// When the before chain returned false or the state is ERROR, both the main and after
			// actions are skipped and null is returned.
			if (beforeCompleted && getState() != ActionState.ERROR) {
				try {
					if (getReplaceAction() != null)
						action = getReplaceAction();
					feedback = component.actionManager().executeSync(action, false);
				} catch (final Exception e) {
					throw new CoreException(e);
				}
				// Trigger after events
				executeAfterActionsSync();
			}

			return (R) feedback;
		}

	private boolean executeBeforeActionsSync() throws CoreException {
		for (final EventActionInfo eventInfo : getBeforeActions()) {
			// With before actions A and B and three objects, the calls run A1, A2, A3, B1 and so
			// on, and the first false skips everything left.
			if (action.getEventObjects().size() > 0) {
				for (final IDravivoObject triggerObject : action.getEventObjects())
					if (!executeBeforeAction(eventInfo, triggerObject)) {
						if (eventInfo.raiseExceptionOnFalse)
							throw new DravivoRuntimeException("Before action '"
									+ eventInfo.actionName
									+ "' returned false, aborting main action execution.");
						return false;
					}
			} else {
				// The null trigger is still passed as one param, so a Java before action receives
				// [component, context, null].
				if (!executeBeforeAction(eventInfo, null)) {
					if (eventInfo.raiseExceptionOnFalse)
						throw new DravivoRuntimeException("Before action '"
								+ eventInfo.actionName + "' returned false, aborting main action execution.");
					return false;
				}
			}
		}
		return true;
	}

	private boolean executeBeforeAction(final EventActionInfo eventInfo,
			IDravivoObject triggerObject) throws CoreException {
		// Before actions use the wrapper's context, while after actions use the context of the
		// possibly replaced action.
		UserAction<?> eventAction = createEventAction(component, getContext(),
				eventInfo.actionName, triggerObject);
		Object result = component.core().executeSync(
				eventAction);
		// A null or non-Boolean result throws instead of counting as false.
		if (!(result instanceof Boolean))
			throw new CoreRuntimeException("Return value of before action '" + getActionName() + "' should not be null, but of type boolean");
		if (!(Boolean) result) {
			return false;
		}
		return true;
	}

	protected void executeAfterActionsSync() throws CoreException {
		// After-action results are ignored, and an exception from one stops the remaining after
		// actions.
		for (final EventActionInfo eventInfo : getAfterActions()) {
			if (action.getEventObjects().size() > 0) {
				for (final IDravivoObject triggerObject : action
						.getEventObjects()) {
					UserAction<?> eventAction = createEventAction(component, action.getContext(),
							eventInfo.actionName, triggerObject);
					component.core().executeSync(
							eventAction);
				}
			} else {
				// No param is passed here, so Java after actions get only component and context,
				// unlike before actions.
				UserAction<?> eventAction = createEventAction(component, action.getContext(),
						eventInfo.actionName);
				component.core().executeSync(
						eventAction);
			}

		}

	}



}
