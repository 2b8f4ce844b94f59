package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * The objects of the first list that are not in the second.
 */
public class ModelSubtract extends ModelBinaryOperation {

    public ModelSubtract(UUID id, ModelElement container) {
        super(id, container);
    }
}
