/*
 * Pairs a parsed model element with the set of property keys filled for it; the reader stores one
 * per element id in structure mode and hands both back when contents mode meets the same id.
 */
package com.dravivo;

import com.dravivo.modelstorage.ModelElement;

import java.util.Set;

class ElementRecord {

    private final ModelElement element;
    private final Set<String> properties;

    public ElementRecord(ModelElement element, Set<String> properties) {
        this.element = element;
        this.properties = properties;
    }

    public ModelElement getElement() {
        return element;
    }

    public Set<String> getProperties() {
        return properties;
    }

}
