/*
 * One argument of a string or text template: it holds only the expression whose value replaces a
 * placeholder, and its position in the template's list decides which placeholder.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Expression for one placeholder of a template.
 */
public class ModelTemplateArgument extends ModelElementImpl {

    @ModelProperty(name = "Expression")
    private String expression;

    public ModelTemplateArgument(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getExpression() {
        return expression;
    }
}
