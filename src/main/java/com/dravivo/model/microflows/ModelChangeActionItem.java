package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * One member change.
 */
public class ModelChangeActionItem extends ModelElementImpl {

    @ModelProperty(name = "Type")
    private ModelChangeActionItemType type;

    /**
     * Qualified name of the attribute; "" when an association is changed.
     */
    @ModelProperty(name = "Attribute")
    private String attribute;

    /**
     * Qualified name of the association; "" when an attribute is changed.
     */
    @ModelProperty(name = "Association")
    private String association;

    /**
     * Expression for the value.
     */
    @ModelProperty(name = "Value")
    private String value;

    public ModelChangeActionItem(UUID id, ModelElement container) {
        super(id, container);
    }

    public ModelChangeActionItemType getType() {
        return type;
    }

    public String getAttribute() {
        return attribute;
    }

    public String getAssociation() {
        return association;
    }

    public String getValue() {
        return value;
    }
}
