package com.dravivo.model.projects;

import com.dravivo.model.domainmodels.ModelDomainModel;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

/**
 * A module: its domain model and its documents (microflows, enumerations, constants, ...).
 */
public class ModelModule extends ModelElement {

    @ModelProperty(name = "Name")
    private String name;

    @ModelProperty(name = "DomainModel")
    private ModelDomainModel domainModel;

    @ModelProperty(name = "Documents", elementType = ModelElement.class)
    private List<ModelElement> documents = Lists.newArrayList();

    public ModelModule(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public ModelDomainModel getDomainModel() {
        return domainModel;
    }

    /**
     * Returns the documents of this module that are instances of the given class, in model order.
     */
    public <T> List<T> getDocuments(Class<T> documentClass) {
        List<T> result = Lists.newArrayList();
        for (ModelElement document : documents) {
            if (documentClass.isInstance(document)) {
                result.add(documentClass.cast(document));
            }
        }
        return result;
    }
}
