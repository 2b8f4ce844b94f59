/*
 * Model element for creating an object and setting its members. It adds only an entity and a
 * variable name to what ModelChangeItemsAction supplies, and both are read through getters.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Creates an object and sets its members.
 */
public class ModelCreateChangeAction extends ModelChangeItemsAction {

    @ModelProperty(name = "Entity")
    private String entity;

    @ModelProperty(name = "VariableName")
    private String variableName;

    public ModelCreateChangeAction(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getEntity() {
        return entity;
    }

    public String getVariableName() {
        return variableName;
    }
}
