/*
 * Microflow action that applies one list operation and stores its outcome under a result variable
 * name. The operation can be any ModelListOperation subclass, such as ModelFilter or ModelFind.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Applies an operation to a list.
 */
public class ModelListOperationsAction extends ModelMicroflowAction {

    /**
     * Typed as the abstract ModelListOperation, so callers test the concrete class to learn which
     * operation runs.
     */
    @ModelProperty(name = "NewOperation")
    private ModelListOperation newOperation;

    @ModelProperty(name = "ResultVariableName")
    private String resultVariableName;

    public ModelListOperationsAction(UUID id, ModelElement container) {
        super(id, container);
    }

    public ModelListOperation getNewOperation() {
        return newOperation;
    }

    public String getResultVariableName() {
        return resultVariableName;
    }
}
