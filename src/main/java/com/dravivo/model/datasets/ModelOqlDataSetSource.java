package com.dravivo.model.datasets;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * The rows of a data set come from an OQL query.
 */
public class ModelOqlDataSetSource extends ModelDataSetSource {

    @ModelProperty(name = "Query")
    private String query;

    public ModelOqlDataSetSource(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getQuery() {
        return query;
    }
}
