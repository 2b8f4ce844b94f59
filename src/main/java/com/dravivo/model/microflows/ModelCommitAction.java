/*
 * Model element for a microflow action that commits the object or list held in a named variable.
 * Two boolean flags are stored beside that name.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Commits an object or a list.
 */
public class ModelCommitAction extends ModelMicroflowAction {

    @ModelProperty(name = "CommitVariableName")
    private String commitVariableName;

    /**
     * A primitive boolean, so it reads false until set. Its getter uses the get prefix rather than
     * is.
     */
    @ModelProperty(name = "WithEvents")
    private boolean withEvents;

    @ModelProperty(name = "RefreshInClient")
    private boolean refreshInClient;

    public ModelCommitAction(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getCommitVariableName() {
        return commitVariableName;
    }

    public boolean getWithEvents() {
        return withEvents;
    }

    public boolean getRefreshInClient() {
        return refreshInClient;
    }
}
