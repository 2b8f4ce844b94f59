package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;

import java.util.UUID;

/**
 * The outcome of a split that a sequence flow stands for.
 */
public abstract class ModelCaseValue extends ModelElementImpl {

    public ModelCaseValue(UUID id, ModelElement container) {
        super(id, container);
    }

    /**
     * The case as the runtime compares it with the split's result; "" when the flow has no case.
     */
    public abstract String getStringRepresentation();
}
