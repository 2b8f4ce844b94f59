/*
 * A change action that names the variable of the object being changed; the member changes, the
 * commit choice and the refresh flag come from ModelChangeItemsAction.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Changes an object.
 */
public class ModelChangeAction extends ModelChangeItemsAction {

    @ModelProperty(name = "ChangeVariableName")
    private String changeVariableName;

    public ModelChangeAction(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getChangeVariableName() {
        return changeVariableName;
    }
}
