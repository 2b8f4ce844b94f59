/*
 * Model element for a microflow action that changes a list variable. It holds the variable name,
 * the kind of change and a value expression, and exposes each through a getter.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Changes a list variable.
 */
public class ModelChangeListAction extends ModelMicroflowAction {

    @ModelProperty(name = "ChangeVariableName")
    private String changeVariableName;

    /**
     * The kind of change, as a ModelChangeListActionType value. Nothing in this class assigns it,
     * so it reads null until set from outside.
     */
    @ModelProperty(name = "Type")
    private ModelChangeListActionType type;

    /**
     * Expression for the object or list; "" for none.
     */
    @ModelProperty(name = "Value")
    private String value;

    public ModelChangeListAction(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getChangeVariableName() {
        return changeVariableName;
    }

    public ModelChangeListActionType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
