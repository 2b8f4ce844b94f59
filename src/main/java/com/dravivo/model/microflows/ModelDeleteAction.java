/*
 * Model element for a microflow action that deletes the object or list in a named variable. A
 * refresh-in-client flag is stored alongside.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Deletes an object or a list.
 */
public class ModelDeleteAction extends ModelMicroflowAction {

    @ModelProperty(name = "DeleteVariableName")
    private String deleteVariableName;

    /**
     * A primitive boolean, so it defaults to false when not set.
     */
    @ModelProperty(name = "RefreshInClient")
    private boolean refreshInClient;

    public ModelDeleteAction(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getDeleteVariableName() {
        return deleteVariableName;
    }

    public boolean getRefreshInClient() {
        return refreshInClient;
    }
}
