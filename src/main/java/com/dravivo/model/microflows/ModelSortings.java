package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The sort keys of a retrieve or a sort.
 */
public class ModelSortings extends ModelElementImpl {

    /**
     * The first sorting is the main key.
     */
    @ModelProperty(name = "Sortings", elementType = ModelRetrieveSorting.class)
    private List<ModelRetrieveSorting> sortings = new ArrayList<ModelRetrieveSorting>();

    public ModelSortings(UUID id, ModelElement container) {
        super(id, container);
    }

    public List<ModelRetrieveSorting> getSortings() {
        return sortings;
    }
}
