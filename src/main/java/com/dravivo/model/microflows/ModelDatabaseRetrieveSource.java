/*
 * Retrieve source that reads objects from the database. It combines an XPath constraint string, a
 * sort specification and a range, and inherits the result type from ModelRetrieveSource.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Objects from the database.
 */
public class ModelDatabaseRetrieveSource extends ModelRetrieveSource {

    @ModelProperty(name = "XpathConstraint")
    private String xpathConstraint;

    @ModelProperty(name = "NewSortings")
    private ModelSortings newSortings;

    /**
     * Declared as the abstract ModelRange, so it holds a subclass such as ModelConstantRange or
     * ModelCustomRange, and callers must check which one.
     */
    @ModelProperty(name = "Range")
    private ModelRange range;

    public ModelDatabaseRetrieveSource(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getXpathConstraint() {
        return xpathConstraint;
    }

    public ModelSortings getNewSortings() {
        return newSortings;
    }

    public ModelRange getRange() {
        return range;
    }
}
