package com.dravivo.model.javaactions;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A Java action document.
 */
public class ModelJavaAction extends ModelElementImpl {

    @ModelProperty(name = "Name")
    private String name;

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

    public String getName() {
        return name;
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

    /**
     * The module's name and this document's name joined by a dot, e.g. "MyFirstModule.MyJavaAction".
     */
    public String getQualifiedName() {
        return getModule().getName() + "." + name;
    }
}
