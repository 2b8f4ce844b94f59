/*
 * Builds and registers the component's action listeners when constructed. It first registers a
 * validation listener tied to DataValidationAction, then one listener for each model event from
 * the component's store. Each event's type picks the listener class, and its moment decides
 * whether its microflow runs before, with a raise-error flag, or after. An unhandled event type
 * stops construction with CoreException, leaving listeners for earlier events already registered.
 */
package com.dravivo.core.action;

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

public final class ActionListenerFactory {
	public ActionListenerFactory(LocalComponent component) throws CoreException {
		ActionManager actionManager = component.actionManager();
		ComponentModelStore store = component.store();
		
		// Register the default validation action listener
		ActionListener validationListener = new DataValidationCommitListener(component);
		// DataValidationAction becomes the before event of the validation listener with
		// raise-error true, and is also made a user action of the core.
		validationListener.addBeforeEvent(DataValidationAction.class.getCanonicalName(), true);
		actionManager.register(validationListener);
		component.core().addUserAction(DataValidationAction.class);
		
		// Register all possible event listeners
		for(ModelEntityEvent event : store.getActionListeners()){
			// The event's container is cast to ModelEntity; its qualified name is the entity type
			// passed to the listener.
			String type = ((ModelEntity)event.getContainer()).getQualifiedName();
			ActionListener listener = null;
			
			switch(event.getType()){
			case COMMIT:
				listener = new EventCommitListener(component, type);
				break;
				
			case ROLLBACK:
				listener = new RollbackActionListener(component, type);
				break;
				
			case CREATE:
				listener = new CreateActionListener(component, type);
				break;
				
			case DELETE:
				listener = new DeleteActionListener(component, type);
				break;
			
			default:
				throw new CoreException("Unknown event type");
			}
			
			switch(event.getMoment()){
			case BEFORE:
				listener.addBeforeEvent(event.getMicroflow(), event.getRaiseErrorOnFalse());
				break;
			case AFTER:
				listener.addAfterEvent(event.getMicroflow());
				break;
			// With any other moment the listener is still registered, but with no event attached.
			default: break;
			}

			actionManager.register(listener);
		}
	}
}
