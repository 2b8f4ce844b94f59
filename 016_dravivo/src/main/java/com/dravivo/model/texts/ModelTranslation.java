package com.dravivo.model.texts;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * The text of a ModelText in one language.
 */
public class ModelTranslation extends ModelElement {

    @ModelProperty(name = "LanguageCode")
    private String languageCode;

    @ModelProperty(name = "Text")
    private String text;

    public ModelTranslation(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getText() {
        return text;
    }
}
