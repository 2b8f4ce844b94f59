/*
 * Abstract base for operations on a list variable. Subclasses such as ModelInspectAttribute, and
 * through it ModelFilter and ModelFind, add their own properties to the list name kept here.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * An operation on a list.
 */
public abstract class ModelListOperation extends ModelElementImpl {

    /**
     * The list variable operated on.
     */
    @ModelProperty(name = "ListName")
    private String listName;

    public ModelListOperation(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getListName() {
        return listName;
    }
}
