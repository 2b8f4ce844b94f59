package com.dravivo.model.images;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * An image of an image collection; its qualified name is the collection's qualified name and its
 * own name.
 */
public class ModelImage extends ModelElement {

    @ModelProperty(name = "Name")
    private String name;

    public ModelImage(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getQualifiedName() {
        return ((ModelImageCollection) getContainer()).getQualifiedName() + "." + name;
    }
}
