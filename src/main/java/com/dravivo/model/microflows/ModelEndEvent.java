package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Where a microflow ends.
 */
public class ModelEndEvent extends ModelMicroflowObjectImpl {

    /**
     * Expression for the returned value; "" returns nothing.
     */
    @ModelProperty(name = "ReturnValue")
    private String returnValue;

    public ModelEndEvent(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getReturnValue() {
        return returnValue;
    }
}
