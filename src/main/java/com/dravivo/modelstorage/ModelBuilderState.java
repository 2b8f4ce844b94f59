package com.dravivo.modelstorage;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.util.List;

/**
 * A state of the model builder. Events that a state does not handle are invalid.
 */
abstract class ModelBuilderState {
    /**
     * States share one builder and call back into it to change state.
     */
    private ModelBuilder builder;

    public ModelBuilderState(ModelBuilder builder) {
        this.builder = builder;
    }

    public ModelBuilder getBuilder() {
        return builder;
    }

    /**
     * Called when a model element is done.
     */
    public void processElement(String key, ModelElement value) {
        // Defaults all throw, so a state only accepts events it overrides.
        throw new DravivoRuntimeException("invalid state");
    }

    /**
     * Called when an array is done.
     */
    public void processArray(String key, List<Object> values) {
        throw new DravivoRuntimeException("invalid state");
    }

    public void arrayStart(String key) {
        throw new DravivoRuntimeException("invalid state");
    }

    public void arrayDone() {
        throw new DravivoRuntimeException("invalid state");
    }

    /**
     * Used for every scalar BSON type the builder passes on, including null.
     */
    public void gotPrimitive(String key, Object value) {
        throw new DravivoRuntimeException("invalid state");
    }

    public void objectStart() {
        throw new DravivoRuntimeException("invalid state");
    }

    public void objectStart(String key) {
        throw new DravivoRuntimeException("invalid state");
    }

    public void objectDone() {
        throw new DravivoRuntimeException("invalid state");
    }
}
