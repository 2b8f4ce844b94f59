package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Where a retrieve finds its objects.
 */
public abstract class ModelRetrieveSource extends ModelElementImpl {

    /**
     * Data type of the result, e.g. "List of MyModule.Order".
     */
    @ModelProperty(name = "Type")
    private String type;

    public ModelRetrieveSource(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getType() {
        return type;
    }
}
