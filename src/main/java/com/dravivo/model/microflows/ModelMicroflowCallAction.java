/*
 * Microflow action that calls a microflow. It delegates the callee and the arguments to a
 * ModelMicroflowCall and names the variable that receives the result.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Calls a microflow.
 */
public class ModelMicroflowCallAction extends ModelMicroflowAction {

    /**
     * A nested element that carries both the callee name and the argument mappings.
     */
    @ModelProperty(name = "MicroflowCall")
    private ModelMicroflowCall microflowCall;

    @ModelProperty(name = "ResultVariableName")
    private String resultVariableName;

    public ModelMicroflowCallAction(UUID id, ModelElement container) {
        super(id, container);
    }

    public ModelMicroflowCall getMicroflowCall() {
        return microflowCall;
    }

    public String getResultVariableName() {
        return resultVariableName;
    }
}
