/*
 * A Java action document with documentation text, a return type name and a parameter list. The
 * list starts empty and its getter returns the field itself, so code that adds parameters through
 * it changes this action.
 */
package com.dravivo.model.javaactions;

import com.dravivo.model.projects.ModelModuleDocument;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A Java action document.
 */
public class ModelJavaAction extends ModelModuleDocument {

    /**
     * Free text kept as it was read; nothing in this class parses it.
     */
    @ModelProperty(name = "Documentation")
    private String documentation;

    /**
     * Data type of the returned value, e.g. "Boolean".
     */
    @ModelProperty(name = "ReturnType")
    private String returnType;

    /**
     * In the order the action takes them.
     */
    @ModelProperty(name = "Parameters", elementType = ModelJavaActionParameter.class)
    private List<ModelJavaActionParameter> parameters = new ArrayList<ModelJavaActionParameter>();

    public ModelJavaAction(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getDocumentation() {
        return documentation;
    }

    public String getReturnType() {
        return returnType;
    }

    public List<ModelJavaActionParameter> getParameters() {
        return parameters;
    }
}
