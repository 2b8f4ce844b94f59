package com.dravivo.model.domainmodels;

import com.dravivo.model.texts.ModelText;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * What happens to the other side when the parent or the child of an association is deleted, with
 * the messages shown when deleting is refused.
 */
public class ModelDeleteBehavior extends ModelElement {

    @ModelProperty(name = "ParentDeleteBehavior")
    private ModelDeletingBehavior parentDeleteBehavior;

    @ModelProperty(name = "ChildDeleteBehavior")
    private ModelDeletingBehavior childDeleteBehavior;

    @ModelProperty(name = "ParentErrorMessage")
    private ModelText parentErrorMessage;

    @ModelProperty(name = "ChildErrorMessage")
    private ModelText childErrorMessage;

    public ModelDeleteBehavior(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }

    public ModelDeletingBehavior getParentDeleteBehavior() {
        return parentDeleteBehavior;
    }

    public ModelDeletingBehavior getChildDeleteBehavior() {
        return childDeleteBehavior;
    }

    public ModelText getParentErrorMessage() {
        return parentErrorMessage;
    }

    public ModelText getChildErrorMessage() {
        return childErrorMessage;
    }
}
