/*
 * Binary list operation for joining two lists into one; it adds nothing to its base class.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * The objects of both lists.
 */
public class ModelUnion extends ModelBinaryOperation {

    public ModelUnion(UUID id, ModelElement container) {
        super(id, container);
    }
}
