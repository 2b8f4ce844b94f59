package com.dravivo.model.texts;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

/**
 * A translatable text (a caption or a message). Its element ID is its i18n key: the runtime looks
 * the translations up by that key.
 */
public class ModelText extends ModelElement {

    public ModelText(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }
}
