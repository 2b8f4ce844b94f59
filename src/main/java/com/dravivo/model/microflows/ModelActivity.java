/*
 * Abstract microflow object with a caption string; subclasses such as ModelActionActivity add what
 * the activity does.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * A microflow object that does something.
 */
public abstract class ModelActivity extends ModelMicroflowObjectImpl {

    /**
     * A plain string, unlike the ModelText captions of enumeration values.
     */
    @ModelProperty(name = "Caption")
    private String caption;

    public ModelActivity(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getCaption() {
        return caption;
    }
}
