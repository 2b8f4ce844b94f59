/*
 * Project settings document: the model settings element, the default language code and the
 * language list. Two getters forward to the model settings, so that element must be set before
 * they are called.
 */
package com.dravivo.model.settings;

import com.dravivo.model.texts.ModelLanguage;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;
import com.google.common.collect.Lists;

import java.math.RoundingMode;
import java.util.List;
import java.util.UUID;

/**
 * The settings document of the project: the model settings and the languages.
 */
public class ModelProjectSettings extends ModelElement {

    @ModelProperty(name = "ModelSettings")
    private ModelModelSettings modelSettings;

    /**
     * Held as a code string; the store returns it from defaultLanguage without checking it against
     * the language list.
     */
    @ModelProperty(name = "DefaultLanguageCode")
    private String defaultLanguageCode;

    /**
     * The store indexes these by code in list order; a later language with a duplicate code
     * replaces the earlier entry.
     */
    @ModelProperty(name = "Languages", elementType = ModelLanguage.class)
    private List<ModelLanguage> languages = Lists.newArrayList();

    public ModelProjectSettings(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }

    public ModelModelSettings getModelSettings() {
        return modelSettings;
    }

    public String getDefaultLanguageCode() {
        return defaultLanguageCode;
    }

    public List<ModelLanguage> getLanguages() {
        return languages;
    }

    public String getRuntimeHashAlgorithm() {
        return modelSettings.getRuntimeHashAlgorithm();
    }

    public RoundingMode getDecimalRoundingMode() {
        return modelSettings.getDecimalRoundingMode();
    }
}
