package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * An input parameter of a microflow.
 */
public class ModelMicroflowParameter extends ModelMicroflowObjectImpl {

    @ModelProperty(name = "Name")
    private String name;

    /**
     * Data type of the parameter, e.g. "Integer" or an entity's qualified name.
     */
    @ModelProperty(name = "Type")
    private String type;

    public ModelMicroflowParameter(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
