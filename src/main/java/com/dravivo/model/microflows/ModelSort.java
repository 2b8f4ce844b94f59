/*
 * List operation that sorts its list by the keys held in one sortings element, the same kind of
 * element a retrieve uses for its order.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * The list sorted.
 */
public class ModelSort extends ModelListOperation {

    @ModelProperty(name = "Sortings")
    private ModelSortings sortings;

    public ModelSort(UUID id, ModelElement container) {
        super(id, container);
    }

    public ModelSortings getSortings() {
        return sortings;
    }
}
