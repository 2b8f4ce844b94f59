/*
 * Microflow object marking where a microflow begins; it adds no properties of its own to its base.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * Where a microflow starts.
 */
public class ModelStartEvent extends ModelMicroflowObjectImpl {

    public ModelStartEvent(UUID id, ModelElement container) {
        super(id, container);
    }
}
