/*
 * Model element for a microflow action that creates a variable. It keeps the name, the type and
 * the initial value as three string properties.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Creates a variable.
 */
public class ModelCreateVariableAction extends ModelMicroflowAction {

    @ModelProperty(name = "VariableName")
    private String variableName;

    /**
     * Plain text, unlike the enum type of ModelChangeListAction, so nothing here validates it.
     */
    @ModelProperty(name = "Type")
    private String type;

    @ModelProperty(name = "InitialValue")
    private String initialValue;

    public ModelCreateVariableAction(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getVariableName() {
        return variableName;
    }

    public String getType() {
        return type;
    }

    public String getInitialValue() {
        return initialValue;
    }
}
