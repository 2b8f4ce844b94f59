/*
 * Module document holding one regular expression, stored under the property named Regex; its
 * qualified name comes from the module document base as module name, dot, document name.
 */
package com.dravivo.model.regularexpressions;

import com.dravivo.model.projects.ModelModuleDocument;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * A regular expression document.
 */
public class ModelRegularExpression extends ModelModuleDocument {

    @ModelProperty(name = "Regex")
    private String expression;

    public ModelRegularExpression(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getExpression() {
        return expression;
    }
}
