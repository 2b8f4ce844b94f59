package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * The first object or all objects.
 */
public class ModelConstantRange extends ModelRange {

    /**
     * True for the first object only, false for all.
     */
    @ModelProperty(name = "SingleObject")
    private boolean singleObject;

    public ModelConstantRange(UUID id, ModelElement container) {
        super(id, container);
    }

    public boolean getSingleObject() {
        return singleObject;
    }
}
