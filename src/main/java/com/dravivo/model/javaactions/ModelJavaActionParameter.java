/*
 * One Java action parameter: its name and its type as a string.
 */
package com.dravivo.model.javaactions;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * A parameter of a Java action.
 */
public class ModelJavaActionParameter extends ModelElementImpl {

    @ModelProperty(name = "Name")
    private String name;

    @ModelProperty(name = "Type")
    private String type;

    /**
     * Passes both id and container to ModelElementImpl, whereas the ModelElement subclasses in
     * this model set the id after calling super with the container.
     */
    public ModelJavaActionParameter(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
