/*
 * Lists the attributes an index covers as attribute objects flagged as pointers rather than as
 * names; the list starts empty and its getter returns it directly.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

/**
 * An index of an entity over some of its attributes.
 */
public class ModelEntityIndex extends ModelElement {

    @ModelProperty(name = "Attributes", elementType = ModelAttribute.class, isPointer = true)
    private List<ModelAttribute> attributePointers = Lists.newArrayList();

    public ModelEntityIndex(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }

    public List<ModelAttribute> getAttributePointers() {
        return attributePointers;
    }

    /**
     * Returns the element id, the same value as getId.
     */
    public UUID getGUID() {
        return getId();
    }
}
