/*
 * One enumeration value: its name, a ModelText caption and an image string, all read back through
 * getters, with no setters in this class.
 */
package com.dravivo.model.enumerations;

import com.dravivo.model.texts.ModelText;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * A value of an enumeration: its name, caption and optional image.
 */
public class ModelEnumerationValue extends ModelElement {

    @ModelProperty(name = "Name")
    private String name;

    @ModelProperty(name = "Caption")
    private ModelText caption;

    @ModelProperty(name = "Image")
    private String image;

    /**
     * The id goes to the inherited field after the superclass constructor has taken the container,
     * because the ModelElement constructor used here takes no id.
     */
    public ModelEnumerationValue(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public ModelText getCaption() {
        return caption;
    }

    public String getImage() {
        return image;
    }
}
