package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * Whether the first list holds every object of the second.
 */
public class ModelContains extends ModelBinaryOperation {

    public ModelContains(UUID id, ModelElement container) {
        super(id, container);
    }
}
