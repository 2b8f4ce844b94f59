/*
 * Microflow object that joins flows into one; it adds no properties to ModelMicroflowObjectImpl.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * Joins several flows into one.
 */
public class ModelExclusiveMerge extends ModelMicroflowObjectImpl {

    public ModelExclusiveMerge(UUID id, ModelElement container) {
        super(id, container);
    }
}
