/*
 * A data set document's model element; its only own property is the source, read from the model
 * file's Source property.
 */
package com.dravivo.model.datasets;

import com.dravivo.model.projects.ModelModuleDocument;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * A data set document; its source gives its rows.
 */
public class ModelDataSet extends ModelModuleDocument {

    @ModelProperty(name = "Source")
    private ModelDataSetSource source;

    public ModelDataSet(UUID id, ModelElement container) {
        super(id, container);
    }

    /**
     * Returns null until the Source property is set.
     */
    public ModelDataSetSource getSource() {
        return source;
    }
}
