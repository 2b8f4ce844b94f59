/*
 * Model element for a microflow action that changes one variable. It keeps the variable name and
 * the value as stored properties with read-only getters.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Changes a variable.
 */
public class ModelChangeVariableAction extends ModelMicroflowAction {

    @ModelProperty(name = "ChangeVariableName")
    private String changeVariableName;

    /**
     * Kept as plain text under the property name "Value"; nothing here parses or checks it.
     */
    @ModelProperty(name = "Value")
    private String value;

    public ModelChangeVariableAction(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getChangeVariableName() {
        return changeVariableName;
    }

    public String getValue() {
        return value;
    }
}
