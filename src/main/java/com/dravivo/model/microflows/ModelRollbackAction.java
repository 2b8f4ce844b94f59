/*
 * Rollback action in a microflow model: carries the name of the variable to roll back and a
 * refresh-in-client flag, read through getters and never assigned by this class.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Rolls back the changes of an object.
 */
public class ModelRollbackAction extends ModelMicroflowAction {

    @ModelProperty(name = "RollbackVariableName")
    private String rollbackVariableName;

    @ModelProperty(name = "RefreshInClient")
    private boolean refreshInClient;

    public ModelRollbackAction(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getRollbackVariableName() {
        return rollbackVariableName;
    }

    public boolean getRefreshInClient() {
        return refreshInClient;
    }
}
