package com.dravivo.model.datasets;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * The rows of a data set come from a Java action.
 */
public class ModelJavaDataSetSource extends ModelDataSetSource {

    public ModelJavaDataSetSource(UUID id, ModelElement container) {
        super(id, container);
    }
}
