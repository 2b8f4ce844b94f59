package com.dravivo.model.microflows;

import com.dravivo.model.texts.ModelText;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * A microflow document.
 */
public class ModelMicroflow extends ModelMicroflowBase {

    @ModelProperty(name = "AllowConcurrentExecution")
    private boolean allowConcurrentExecution;

    /**
     * The translatable text shown when concurrent execution is refused; its id is the i18n key.
     */
    @ModelProperty(name = "ConcurrenyErrorMessage")
    private ModelText concurrenyErrorMessage;

    /**
     * Qualified name of the microflow run instead when concurrent execution is refused, or "".
     */
    @ModelProperty(name = "ConcurrencyErrorMicroflow")
    private String concurrencyErrorMicroflow;

    public ModelMicroflow(UUID id, ModelElement container) {
        super(id, container);
    }

    public boolean getAllowConcurrentExecution() {
        return allowConcurrentExecution;
    }

    public ModelText getConcurrenyErrorMessage() {
        return concurrenyErrorMessage;
    }

    public String getConcurrencyErrorMicroflow() {
        return concurrencyErrorMicroflow;
    }
}
