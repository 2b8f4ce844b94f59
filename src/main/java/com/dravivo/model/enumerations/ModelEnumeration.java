/*
 * An enumeration document whose values are kept in a list that starts empty.
 */
package com.dravivo.model.enumerations;

import com.dravivo.model.projects.ModelModuleDocument;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

/**
 * An enumeration document.
 */
public class ModelEnumeration extends ModelModuleDocument {

    @ModelProperty(name = "Values", elementType = ModelEnumerationValue.class)
    private List<ModelEnumerationValue> values = Lists.newArrayList();

    public ModelEnumeration(UUID id, ModelElement container) {
        super(id, container);
    }

    /**
     * The returned list is the field itself, so changes made through it alter this enumeration.
     */
    public List<ModelEnumerationValue> getValues() {
        return values;
    }
}
