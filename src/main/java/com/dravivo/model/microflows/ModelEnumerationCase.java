package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * A case value of an exclusive split.
 */
public class ModelEnumerationCase extends ModelCaseValue {

    /**
     * An enumeration key, or "true" or "false" for a boolean split.
     */
    @ModelProperty(name = "Value")
    private String value;

    public ModelEnumerationCase(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getValue() {
        return value;
    }

    @Override
    public String getStringRepresentation() {
        return value;
    }
}
