/*
 * Pairs an element built in the structure pass with the property names read for it, so the
 * contents pass can reuse the element and continue that set.
 */
package com.dravivo.modelstorage;

import java.util.Set;

/**
 * This object contains structural information about a model element.
 */
class StructureInfo {
    private final ModelElement element;
    private final Set<String> seenPropertyNames;

    public StructureInfo(ModelElement element, Set<String> seenPropertyNames) {
        this.element = element;
        this.seenPropertyNames = seenPropertyNames;
    }

    public ModelElement getElement() {
        return element;
    }

    public Set<String> getSeenPropertyNames() {
        return seenPropertyNames;
    }
}
