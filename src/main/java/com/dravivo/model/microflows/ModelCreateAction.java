/*
 * Model element for a microflow action that creates an object of an entity. It exposes its entity,
 * variable name and refresh flag through getters only.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Creates an object.
 */
public class ModelCreateAction extends ModelMicroflowAction {

    @ModelProperty(name = "Entity")
    private String entity;

    @ModelProperty(name = "VariableName")
    private String variableName;

    /**
     * A primitive boolean, so it is false until assigned.
     */
    @ModelProperty(name = "RefreshInClient")
    private boolean refreshInClient;

    public ModelCreateAction(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getEntity() {
        return entity;
    }

    public String getVariableName() {
        return variableName;
    }

    public boolean getRefreshInClient() {
        return refreshInClient;
    }
}
