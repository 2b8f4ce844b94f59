/*
 * A language of the project, identified by its code, with a description and a right-to-left flag;
 * the project store keys its language map by this code.
 */
package com.dravivo.model.texts;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * A language of the project.
 */
public class ModelLanguage extends ModelElement {

    @ModelProperty(name = "Code")
    private String code;

    @ModelProperty(name = "Description")
    private String description;

    /**
     * Defaults to false, meaning left-to-right, when never assigned.
     */
    @ModelProperty(name = "IsRightToLeft")
    private boolean isRightToLeft;

    public ModelLanguage(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public boolean getIsRightToLeft() {
        return isRightToLeft;
    }
}
