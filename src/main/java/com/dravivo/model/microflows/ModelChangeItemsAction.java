/*
 * Abstract base for actions that change members of an object, holding a list of member changes, a
 * commit setting and a refresh-in-client flag. The items list starts empty and is returned
 * directly, so edits made through it change this action.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * An action that changes members of an object.
 */
public abstract class ModelChangeItemsAction extends ModelMicroflowAction {

    @ModelProperty(name = "Items", elementType = ModelChangeActionItem.class)
    private List<ModelChangeActionItem> items = new ArrayList<ModelChangeActionItem>();

    @ModelProperty(name = "Commit")
    private ModelCommitEnum commit;

    /**
     * A primitive boolean, so it reads false until it is set.
     */
    @ModelProperty(name = "RefreshInClient")
    private boolean refreshInClient;

    public ModelChangeItemsAction(UUID id, ModelElement container) {
        super(id, container);
    }

    public List<ModelChangeActionItem> getItems() {
        return items;
    }

    public ModelCommitEnum getCommit() {
        return commit;
    }

    public boolean getRefreshInClient() {
        return refreshInClient;
    }
}
