package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;

import java.util.UUID;

/**
 * How many objects a database retrieve returns.
 */
public abstract class ModelRange extends ModelElementImpl {

    public ModelRange(UUID id, ModelElement container) {
        super(id, container);
    }
}
