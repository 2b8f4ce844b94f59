/*
 * Describes one call of a microflow: the callee's qualified name and a list of
 * ModelMicroflowCallParameterMapping entries, each pairing a parameter with an argument
 * expression. A ModelMicroflowCallAction holds one.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A call of a microflow with its arguments.
 */
public class ModelMicroflowCall extends ModelElementImpl {

    /**
     * Qualified name of the called microflow.
     */
    @ModelProperty(name = "Microflow")
    private String microflow;

    /**
     * Initialised empty so callers can iterate without a null check. No code here matches the
     * entries against the callee's parameters.
     */
    @ModelProperty(name = "ParameterMappings", elementType = ModelMicroflowCallParameterMapping.class)
    private List<ModelMicroflowCallParameterMapping> parameterMappings = new ArrayList<ModelMicroflowCallParameterMapping>();

    public ModelMicroflowCall(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getMicroflow() {
        return microflow;
    }

    public List<ModelMicroflowCallParameterMapping> getParameterMappings() {
        return parameterMappings;
    }
}
