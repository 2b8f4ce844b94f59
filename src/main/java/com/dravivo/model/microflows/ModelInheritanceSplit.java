package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Chooses one outgoing flow by the specialization of an object variable.
 */
public class ModelInheritanceSplit extends ModelMicroflowObjectImpl {

    @ModelProperty(name = "SplitVariableName")
    private String splitVariableName;

    public ModelInheritanceSplit(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getSplitVariableName() {
        return splitVariableName;
    }
}
