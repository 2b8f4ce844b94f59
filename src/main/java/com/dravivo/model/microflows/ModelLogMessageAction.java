/*
 * Model element for a microflow action that writes a log message. It combines a ModelLogLevel, a
 * node expression, a ModelTextTemplate for the message and a stack trace flag.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Writes a message to the log.
 */
public class ModelLogMessageAction extends ModelMicroflowAction {

    /**
     * An enum value; its stringValue() gives display text such as "Info".
     */
    @ModelProperty(name = "Level")
    private ModelLogLevel level;

    /**
     * Expression for the log node.
     */
    @ModelProperty(name = "Node")
    private String node;

    @ModelProperty(name = "MessageTemplate")
    private ModelTextTemplate messageTemplate;

    /**
     * False by default as a primitive; read through getIncludeLatestStackTrace.
     */
    @ModelProperty(name = "IncludeLatestStackTrace")
    private boolean includeLatestStackTrace;

    public ModelLogMessageAction(UUID id, ModelElement container) {
        super(id, container);
    }

    public ModelLogLevel getLevel() {
        return level;
    }

    public String getNode() {
        return node;
    }

    public ModelTextTemplate getMessageTemplate() {
        return messageTemplate;
    }

    public boolean getIncludeLatestStackTrace() {
        return includeLatestStackTrace;
    }
}
