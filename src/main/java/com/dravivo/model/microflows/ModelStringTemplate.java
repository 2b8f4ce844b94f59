/*
 * Single-line text template: the text holds numbered placeholders and the argument list holds one
 * expression per placeholder, filled in by position.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A one-line text filled in with arguments.
 */
public class ModelStringTemplate extends ModelElementImpl {

    /**
     * The text with placeholders {1}, {2}, ... for the arguments.
     */
    @ModelProperty(name = "Text")
    private String text;

    /**
     * Argument order matters: the first argument fills {1} and the second fills {2}, so a text
     * like "Hello {1}" needs exactly one argument.
     */
    @ModelProperty(name = "Arguments", elementType = ModelTemplateArgument.class)
    private List<ModelTemplateArgument> arguments = new ArrayList<ModelTemplateArgument>();

    public ModelStringTemplate(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getText() {
        return text;
    }

    public List<ModelTemplateArgument> getArguments() {
        return arguments;
    }
}
