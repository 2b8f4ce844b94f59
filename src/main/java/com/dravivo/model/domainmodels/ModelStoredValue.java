package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * A stored attribute value, with its default value as a string.
 */
public class ModelStoredValue extends ModelValueType {

    @ModelProperty(name = "DefaultValue")
    private String defaultValue;

    public ModelStoredValue(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
