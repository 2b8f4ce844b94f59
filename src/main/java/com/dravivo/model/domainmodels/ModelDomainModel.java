/*
 * Groups a module's entities, its in-module associations and its cross-module associations as
 * three lists that start empty rather than null. Each getter returns the field itself, so a caller
 * that adds to or removes from a returned list changes this domain model directly.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

/**
 * The domain model of a module: entities, associations within the module and associations to
 * entities of other modules.
 */
public class ModelDomainModel extends ModelElement {

    @ModelProperty(name = "Entities", elementType = ModelEntity.class)
    private List<ModelEntity> entities = Lists.newArrayList();

    @ModelProperty(name = "Associations", elementType = ModelAssociation.class)
    private List<ModelAssociation> associations = Lists.newArrayList();

    @ModelProperty(name = "CrossAssociations", elementType = ModelCrossAssociation.class)
    private List<ModelCrossAssociation> crossAssociations = Lists.newArrayList();

    /**
     * As with the other elements here, the superclass takes only the container, and the id is
     * assigned to the inherited field afterwards.
     */
    public ModelDomainModel(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }

    public List<ModelEntity> getEntities() {
        return entities;
    }

    public List<ModelAssociation> getAssociations() {
        return associations;
    }

    public List<ModelCrossAssociation> getCrossAssociations() {
        return crossAssociations;
    }
}
