package com.dravivo;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.util.List;

/**
 * A state of the push down automaton that reads a BSON stream and generates model elements.
 */
abstract class ParseState {

    private ModelBsonCallback reader;

    public ParseState(ModelBsonCallback reader) {
        this.reader = reader;
    }

    public ModelBsonCallback getReader() {
        return reader;
    }

    /**
     * Put a previously parsed or newly created element{@link ModelElement} into the current state.
     *
     * @param key the key under which the element should be stored
     * @param element the element that should be put into the current state
     */
    public void putElement(String key, ModelElement element) {
        throw new DravivoRuntimeException("invalid state");
    }

    /**
     * Put a previously parsed list of values or elements{@link ModelElement} into the current state.
     *
     * @param key the key under which the list should be stored
     * @param values the parsed values of the list
     */
    public void putList(String key, List<Object> values) {
        throw new DravivoRuntimeException("invalid state");
    }

    /**
     * Notify the current state that an array start has been encountered.
     *
     * @param key the key under which the start of the array was encountered
     */
    public void startArray(String key) {
        throw new DravivoRuntimeException("invalid state");
    }

    /**
     * Notify the current state that an array end has been encountered.
     */
    public void endArray() {
        throw new DravivoRuntimeException("invalid state");
    }

    /**
     * Set a object value in the current state.
     *
     * @param key the key under which the value should be stored
     * @param value the parsed value
     */
    public void putValue(String key, Object value) {
        throw new DravivoRuntimeException("invalid state");
    }

    /**
     * Notify the current state that the model root element has been encountered.
     */
    public void startRootObject() {
        throw new DravivoRuntimeException("invalid state");
    }

    /**
     * Notify the current state that the beginning of an object has been encountered.
     *
     * @param key the key under which the object is expected to be stored in the model file
     */
    public void startObject(String key) {
        throw new DravivoRuntimeException("invalid state");
    }

    /**
     * Notify the current state that the end of an object has been encountered.
     */
    public void endObject() {
        throw new DravivoRuntimeException("invalid state");
    }

}
