/*
 * Wires action listeners into a component's action manager when the registrar is constructed. It
 * registers a data validation commit listener first, then one listener for each entity event
 * stored in the component's model store. Each stored event's type picks the listener class, and
 * its moment decides whether the event's microflow is attached as a before or an after event.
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

public final class ActionListenerRegistrar {
	
	public ActionListenerRegistrar(LocalComponent component) throws CoreException {
		ActionManager actionManager = component.actionManager();
		ComponentModelStore store = component.store();
		
		// The second argument fills the same slot as the raise-error-on-false flag that BEFORE
		// events pass below.
		ActionListener dataValidation = new DataValidationCommitListener(component);
		dataValidation.addBeforeEvent(DataValidationAction.class.getCanonicalName(), true);
		actionManager.register(dataValidation);
		component.core().addUserAction(DataValidationAction.class);
		
		for(ModelEntityEvent event : store.getActionListeners()) {
			ActionListener listener = null;
			// A container that is not a ModelEntity makes this cast throw ClassCastException.
			String entity = ((ModelEntity) event.getContainer()).getQualifiedName();
			switch(event.getType()) {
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
				default:
					// Throwing here stops registration partway through, and listeners already
					// registered for earlier events stay registered.
					throw new CoreException("Unknown event type");
			}
			switch(event.getMoment()) {
				case AFTER: {
					listener.addAfterEvent(event.getMicroflow());
					break;
				}
				case BEFORE: {
					listener.addBeforeEvent(event.getMicroflow(), event.getRaiseErrorOnFalse());
					break;
				}
				// Other moments attach no microflow, but the listener is still registered below.
				default:
					break;
			}
			actionManager.register(listener);
		}
	}
}
