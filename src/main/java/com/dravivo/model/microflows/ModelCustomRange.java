/*
 * Range for a database retrieve built from two string expressions, a limit and an offset. Callers
 * read them through getters and must test for the empty value themselves.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * A limit and an offset.
 */
public class ModelCustomRange extends ModelRange {

    /**
     * "" for no limit.
     */
    @ModelProperty(name = "LimitExpression")
    private String limitExpression;

    /**
     * "" for no offset.
     */
    @ModelProperty(name = "OffsetExpression")
    private String offsetExpression;

    public ModelCustomRange(UUID id, ModelElement container) {
        super(id, container);
    }

    /**
     * Returns the raw text; an empty string and null stay distinct, as nothing normalises them.
     */
    public String getLimitExpression() {
        return limitExpression;
    }

    public String getOffsetExpression() {
        return offsetExpression;
    }
}
