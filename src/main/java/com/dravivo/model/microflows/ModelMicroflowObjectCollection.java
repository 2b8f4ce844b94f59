/*
 * Container of microflow objects, used both by a microflow document and by the body of a
 * ModelLoopedActivity. It holds a single list of ModelMicroflowObject.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The objects of a microflow or of the body of a loop.
 */
public class ModelMicroflowObjectCollection extends ModelElementImpl {

    @ModelProperty(name = "Objects", elementType = ModelMicroflowObject.class)
    private List<ModelMicroflowObject> objects = new ArrayList<ModelMicroflowObject>();

    public ModelMicroflowObjectCollection(UUID id, ModelElement container) {
        super(id, container);
    }

    /**
     * Returns the live list, so adding to it changes the collection.
     */
    public List<ModelMicroflowObject> getObjects() {
        return objects;
    }
}
