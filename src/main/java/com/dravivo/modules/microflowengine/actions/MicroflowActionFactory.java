package com.dravivo.modules.microflowengine.actions;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.model.microflows.ModelMicroflowAction;

/**
 * Turns the model actions of the types it is registered for into runtime actions.
 */
public interface MicroflowActionFactory {

	MicroflowAction createMicroflowAction(LocalComponent component, ModelMicroflowAction modelAction);
}
