package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * An operation that compares an attribute of each object with a value.
 */
public abstract class ModelInspectAttribute extends ModelListOperation {

    /**
     * Qualified name of the attribute, e.g. "MyModule.Order.Status".
     */
    @ModelProperty(name = "Attribute")
    private String attribute;

    /**
     * Expression for the value compared with.
     */
    @ModelProperty(name = "Expression")
    private String expression;

    public ModelInspectAttribute(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getAttribute() {
        return attribute;
    }

    public String getExpression() {
        return expression;
    }
}
