package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Gives the object of an inheritance split its specialized type.
 */
public class ModelCastAction extends ModelMicroflowAction {

    @ModelProperty(name = "VariableName")
    private String variableName;

    public ModelCastAction(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getVariableName() {
        return variableName;
    }
}
