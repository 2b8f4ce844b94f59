package com.dravivo.model.projects;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * A document of a module: its qualified name is the module name and the document name joined by a
 * dot.
 */
public abstract class ModelModuleDocument extends ModelElement {

    @ModelProperty(name = "Name")
    private String name;

    public ModelModuleDocument(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getQualifiedName() {
        return getModule().getName() + "." + name;
    }
}
