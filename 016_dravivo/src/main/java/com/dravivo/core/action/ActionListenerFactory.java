/*
 * Builds the component's action listeners and registers them with its action manager, all inside
 * the constructor. It first adds the data validation user action to the core. It then registers a
 * commit listener that runs that action as a before event with the raise-error flag set. Next it
 * walks every event handler declared in the model store, picks a listener class by the handler's
 * event kind, and binds it to the handler's entity. Each listener gets the handler's microflow as
 * a before or after event and is then registered. The factory keeps no state of its own.
 */
package com.dravivo.core.action;

import com.dravivo.core.action.user.CreateActionListener;
import com.dravivo.core.action.user.DataValidationAction;
import com.dravivo.core.action.user.DataValidationCommitListener;
import com.dravivo.core.action.user.DeleteActionListener;
import com.dravivo.core.action.user.EventCommitListener;
import com.dravivo.core.action.user.RollbackActionListener;
import com.dravivo.core.actionmanagement.ActionManager;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.core.actionmanagement.ActionListener;
import com.dravivo.model.domainmodels.ModelEntity;
import com.dravivo.model.domainmodels.ModelEventHandler;
import com.dravivo.modelstorage.ComponentModelStore;

public final class ActionListenerFactory {

    public ActionListenerFactory(final LocalComponent component) throws CoreException {
        ActionManager actionMan = component.actionManager();
        ComponentModelStore store = component.store();

        // Register the non-publicly-exposed function for performing data validation
        component.core().addUserAction(DataValidationAction.class);

        // Automatically generate the commit listener for data validation
        ActionListener storeListener = new DataValidationCommitListener();
        // The second argument sits where the raise-error flag goes (compare the before-event call
        // further down), so a false outcome of the validation action is raised as an error.
        storeListener.addBeforeEvent(DataValidationAction.class.getCanonicalName(), true);
        // Register the data validation commit listener
        actionMan.register(storeListener);

        // Register the on change listeners based on the model
        for(ModelEventHandler handler : store.getActionListeners()) {
            // Each handler gets its own fresh listener. Two handlers on the same entity and event
            // therefore give two separate registered listeners, not one listener with two events.
            ActionListener listener = null;
            // The handler's container is cast to ModelEntity, so a container of another type fails
            // here with a ClassCastException. Its qualified name is the target type the listener
            // is bound to.
            String targetType = ((ModelEntity) handler.getContainer()).getQualifiedName();
            switch(handler.getEvent()) {
                case CREATE:
                    listener = new CreateActionListener(component, targetType);
                    break;
                case DELETE:
                    listener = new DeleteActionListener(component, targetType);
                    break;
                case COMMIT:
                    listener = new EventCommitListener(component, targetType);
                    break;
                case ROLLBACK:
                    listener = new RollbackActionListener(component, targetType);
                    break;
                default:
                    // Only the four kinds above are mapped. Any other event kind aborts
                    // construction, and listeners registered before this handler stay registered.
                    throw new CoreException("Unknown event type");
            }
            // Before events carry the handler's raise-error-on-false flag. After events take only
            // the microflow.
            switch (handler.getMoment()) {
                case BEFORE:
                    listener.addBeforeEvent(handler.getMicroflow(), handler.getRaiseErrorOnFalse());
                    break;
                case AFTER:
                    listener.addAfterEvent(handler.getMicroflow());
                    break;
            }
            // Register the event handlers
            actionMan.register(listener);
        }
    }

}
