/*
 * Split condition given as one expression string. A ModelExclusiveSplit holds it as its split
 * condition.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * An expression that an exclusive split decides on.
 */
public class ModelExpressionSplitCondition extends ModelSplitCondition {

    /**
     * Kept as unparsed text; this class does not evaluate it.
     */
    @ModelProperty(name = "Expression")
    private String expression;

    public ModelExpressionSplitCondition(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getExpression() {
        return expression;
    }
}
