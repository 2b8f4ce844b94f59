/*
 * Model element for a microflow action that creates an empty list of an entity and names the
 * variable that holds it. Both are string properties.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Creates an empty list.
 */
public class ModelCreateListAction extends ModelMicroflowAction {

    /**
     * Qualified name of the entity of the list.
     */
    @ModelProperty(name = "Entity")
    private String entity;

    @ModelProperty(name = "VariableName")
    private String variableName;

    /**
     * Passes the id and container straight to the superclass; no field is initialised here.
     */
    public ModelCreateListAction(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getEntity() {
        return entity;
    }

    public String getVariableName() {
        return variableName;
    }
}
