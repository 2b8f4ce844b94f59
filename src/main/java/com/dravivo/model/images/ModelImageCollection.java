/*
 * An image collection document that holds its images in a list which starts empty. ModelImage
 * builds its qualified name by casting its container to this class, so an image's qualified name
 * works only when a collection contains it.
 */
package com.dravivo.model.images;

import com.dravivo.model.projects.ModelModuleDocument;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

/**
 * An image collection document.
 */
public class ModelImageCollection extends ModelModuleDocument {

    @ModelProperty(name = "Images", elementType = ModelImage.class)
    private List<ModelImage> images = Lists.newArrayList();

    public ModelImageCollection(UUID id, ModelElement container) {
        super(id, container);
    }

    public List<ModelImage> getImages() {
        return images;
    }
}
