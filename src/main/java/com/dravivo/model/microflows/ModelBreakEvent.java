/*
 * An event that leaves a loop and has no properties of its own beyond id and container.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * Leaves a loop.
 */
public class ModelBreakEvent extends ModelMicroflowObjectImpl {

    public ModelBreakEvent(UUID id, ModelElement container) {
        super(id, container);
    }
}
