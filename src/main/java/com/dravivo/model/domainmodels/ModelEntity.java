/*
 * An entity with its name, its generalization setting and lists of attributes, validation rules,
 * event handlers, indexes and access rules. Every list begins empty and is returned without
 * copying, so edits made through a getter change the entity. The qualified name depends on the
 * enclosing module, which it reaches through getModule.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

/**
 * An entity of a domain model.
 */
public class ModelEntity extends ModelElement {

    @ModelProperty(name = "Name")
    private String name;

    /**
     * Holds a ModelGeneralizationBase subclass, such as ModelGeneralization for a specialized
     * entity or ModelNoGeneralization for the top of a hierarchy; that subclass decides which
     * system-member flags apply.
     */
    @ModelProperty(name = "MaybeGeneralization")
    private ModelGeneralizationBase maybeGeneralization;

    @ModelProperty(name = "Attributes", elementType = ModelAttribute.class)
    private List<ModelAttribute> attributes = Lists.newArrayList();

    @ModelProperty(name = "ValidationRules", elementType = ModelValidationRule.class)
    private List<ModelValidationRule> validationRules = Lists.newArrayList();

    @ModelProperty(name = "EventHandlers", elementType = ModelEntityEvent.class)
    private List<ModelEntityEvent> eventHandlers = Lists.newArrayList();

    @ModelProperty(name = "Indexes", elementType = ModelEntityIndex.class)
    private List<ModelEntityIndex> indexes = Lists.newArrayList();

    @ModelProperty(name = "AccessRules", elementType = ModelAccessRule.class)
    private List<ModelAccessRule> accessRules = Lists.newArrayList();

    public ModelEntity(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public ModelGeneralizationBase getMaybeGeneralization() {
        return maybeGeneralization;
    }

    public List<ModelAttribute> getAttributes() {
        return attributes;
    }

    public List<ModelValidationRule> getValidationRules() {
        return validationRules;
    }

    public List<ModelEntityEvent> getEventHandlers() {
        return eventHandlers;
    }

    public List<ModelEntityIndex> getIndexes() {
        return indexes;
    }

    public List<ModelAccessRule> getAccessRules() {
        return accessRules;
    }

    /**
     * Prefixes the module name and a dot, e.g. module "Shop" and entity "Customer" give
     * "Shop.Customer".
     */
    public String getQualifiedName() {
        return getModule().getName() + "." + name;
    }

    /**
     * The entity's GUID is its element ID.
     */
    public UUID getGUID() {
        return getId();
    }
}
