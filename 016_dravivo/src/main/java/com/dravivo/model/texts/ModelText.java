package com.dravivo.model.texts;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

/**
 * A translatable text; its element ID is the key of its translations.
 */
public class ModelText extends ModelElement {

    @ModelProperty(name = "Translations", elementType = ModelTranslation.class)
    private List<ModelTranslation> translations = Lists.newArrayList();

    public ModelText(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }

    public List<ModelTranslation> getTranslations() {
        return translations;
    }
}
