package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * An operation on a list and a second list or object.
 */
public abstract class ModelBinaryOperation extends ModelListOperation {

    @ModelProperty(name = "SecondListOrObjectName")
    private String secondListOrObjectName;

    public ModelBinaryOperation(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getSecondListOrObjectName() {
        return secondListOrObjectName;
    }
}
