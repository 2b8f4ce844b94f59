package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * The objects that are in both lists.
 */
public class ModelIntersect extends ModelBinaryOperation {

    public ModelIntersect(UUID id, ModelElement container) {
        super(id, container);
    }
}
