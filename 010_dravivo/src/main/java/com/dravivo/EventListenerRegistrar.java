/*
 * Wires event listeners into the component's action manager, and all of its work happens in the
 * constructor. It first registers the data validation commit listener and the DataValidationAction
 * user action. It then walks the model's entity events and registers one listener per event, with
 * the listener class chosen by the event type. The event's microflow is attached as a before or
 * after hook.
 */
package com.dravivo;

import com.dravivo.core.CoreException;
import com.dravivo.core.action.user.CreateActionListener;
import com.dravivo.core.action.user.DataValidationAction;
import com.dravivo.core.action.user.DataValidationCommitListener;
import com.dravivo.core.action.user.DeleteActionListener;
import com.dravivo.core.action.user.EventCommitListener;
import com.dravivo.core.action.user.RollbackActionListener;
import com.dravivo.core.actionmanagement.ActionListener;
import com.dravivo.core.actionmanagement.ActionManager;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.model.domainmodels.ModelEntity;
import com.dravivo.model.domainmodels.ModelEntityEvent;
import com.dravivo.modelstorage.ComponentModelStore;

public final class EventListenerRegistrar {
	public EventListenerRegistrar(LocalComponent component) throws CoreException {
		final ActionManager actionManager = component.actionManager();
		final ComponentModelStore modelStore = component.store();

		final ActionListener validateListener = new DataValidationCommitListener(component);
		// DataValidationAction is hooked in by its canonical class name, the same slot that model
		// events fill with a microflow name.
		validateListener.addBeforeEvent(DataValidationAction.class.getCanonicalName(), true);
		actionManager.register(validateListener);
		component.core().addUserAction(DataValidationAction.class);

		// Each event gets its own listener, even when several events target the same entity. The
		// entity comes from the event's container, which is cast to ModelEntity.
		for (final ModelEntityEvent eventModel : modelStore.getActionListeners()) {
			final ActionListener listener;
			final String entity = ((ModelEntity) eventModel.getContainer()).getQualifiedName();
			switch (eventModel.getType()) {
			case COMMIT:
				listener = new EventCommitListener(component, entity);
				break;
			case CREATE:
				listener = new CreateActionListener(component, entity);
				break;
			case DELETE:
				listener = new DeleteActionListener(component, entity);
				break;
			case ROLLBACK:
				listener = new RollbackActionListener(component, entity);
				break;
			// An unknown type aborts the constructor, and listeners registered before it stay
			// registered.
			default:
				throw new CoreException("Unknown event type");
			}
			switch (eventModel.getMoment()) {
			case BEFORE:
				listener.addBeforeEvent(eventModel.getMicroflow(), eventModel.getRaiseErrorOnFalse());
				break;
			case AFTER:
				listener.addAfterEvent(eventModel.getMicroflow());
				break;
			// Any other moment still registers the listener, but with no event attached.
			default:
				break;
			}
			actionManager.register(listener);
		}
	}
}
