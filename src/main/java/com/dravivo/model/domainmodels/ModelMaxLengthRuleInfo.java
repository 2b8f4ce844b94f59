/*
 * Holds the length limit of a max-length validation rule as a single int.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * The attribute value must not be longer than MaxLength.
 */
public class ModelMaxLengthRuleInfo extends ModelRuleInfo {

    /**
     * An int field, so it reads 0 until a value is assigned.
     */
    @ModelProperty(name = "MaxLength")
    private int maxLength;

    public ModelMaxLengthRuleInfo(UUID id, ModelElement container) {
        super(id, container);
    }

    public int getMaxLength() {
        return maxLength;
    }
}
