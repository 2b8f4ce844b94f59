/*
 * One sort key: an attribute path paired with a ModelSortOrderEnum sort order, both read through
 * getters.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * One sort key.
 */
public class ModelRetrieveSorting extends ModelElementImpl {

    /**
     * Qualified name of the attribute, e.g. "MyModule.Order.Date".
     */
    @ModelProperty(name = "AttributePath")
    private String attributePath;

    /**
     * An enum value that reads null until set, as nothing in this class assigns it.
     */
    @ModelProperty(name = "SortOrder")
    private ModelSortOrderEnum sortOrder;

    public ModelRetrieveSorting(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getAttributePath() {
        return attributePath;
    }

    public ModelSortOrderEnum getSortOrder() {
        return sortOrder;
    }
}
