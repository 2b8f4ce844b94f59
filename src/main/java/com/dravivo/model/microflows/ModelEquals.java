package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * Whether both lists hold the same objects.
 */
public class ModelEquals extends ModelBinaryOperation {

    public ModelEquals(UUID id, ModelElement container) {
        super(id, container);
    }
}
