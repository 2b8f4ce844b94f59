package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * A calculated attribute value: the qualified name of the microflow that computes it.
 */
public class ModelCalculatedValue extends ModelValueType {

    @ModelProperty(name = "Microflow")
    private String microflow;

    public ModelCalculatedValue(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getMicroflow() {
        return microflow;
    }
}
