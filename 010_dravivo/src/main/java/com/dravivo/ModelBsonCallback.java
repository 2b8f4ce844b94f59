package com.dravivo;

import com.google.common.collect.Maps;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.projects.ModelProject;
import com.dravivo.modelstorage.ClassInfo;
import com.dravivo.modelstorage.ModelClassRegistry;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;

import org.bson.BSONCallback;
import org.bson.types.ObjectId;

/**
 * Push-down parser driving ParseState objects from BSON events; one instance per stream, not
 * thread-safe.
 */
public class ModelBsonCallback implements BSONCallback {

    private final ILogNode log;
    private final ModelClassRegistry classRegistry;
    private ParseState state;
    private final Stack<ParseState> stateStack;
    private final Map<UUID, ModelElement> elements;
    private ParseMode mode;
    private final Map<UUID, ElementRecord> elementRecords;

    public ModelBsonCallback(ILogNode log, ModelClassRegistry classRegistry) {
        this.log = log;
        this.classRegistry = classRegistry;
        stateStack = new Stack<>();
        state = new RootState(this);
        elements = Maps.newHashMap();
        mode = ParseMode.STRUCTURE;
        elementRecords = Maps.newHashMap();
    }

    public ILogNode getLog() {
        return log;
    }

    public ModelClassRegistry getClassRegistry() {
        return classRegistry;
    }

    public Map<UUID, ModelElement> getElements() {
        return elements;
    }

    public ParseMode getMode() {
        return mode;
    }

    public void setMode(ParseMode mode) {
        this.mode = mode;
    }

    public Map<UUID, ElementRecord> getElementRecords() {
        return elementRecords;
    }

    /**
     * Valid only after parsing finishes and the state has returned to the root.
     */
    public ModelProject getProject() {
        if (state instanceof RootState) {
            return ((RootState) state).getProject();
        }

        throw new DravivoRuntimeException("invalid state");
    }

    public void enterInitState(String key, ModelElement element) {
        stateStack.push(state);
        state = new InitObjectState(this, key, element);

        if (log.isTraceEnabled()) {
            log.trace("Entering init object state for '" + key + "'.");
        }
    }

    /**
     * Replaces the init state without pushing, so exitFillState pops straight back to the state
     * that opened the object.
     */
    public void enterFillState(String key, ModelElement element, ClassInfo classInfo, Set<String> processedProperties) {
        state = new FillObjectState(this, key, element, classInfo, processedProperties);

        if (log.isTraceEnabled()) {
            log.trace("Entering fill object state for '" + key + "'.");
        }
    }

    public void exitFillState(String key, ModelElement element, Set<String> processedProperties) {
        // if we are in structure parse mode, cache the element
        if (mode == ParseMode.STRUCTURE) {
            elementRecords.put(element.id, new ElementRecord(element, processedProperties));
        }

        // pop the next higher state and inform it that we have finished parsing this element
        state = stateStack.pop();
        state.putElement(key, element);

        if (log.isTraceEnabled()) {
            log.trace("Leaving object state.");
        }
    }

    public void enterArrayState(String key, ModelElement element) {
        stateStack.push(state);
        state = new ArrayState(this, key, element);

        if (log.isTraceEnabled()) {
            log.trace("Entering array state for '" + key + "'.");
        }
    }

    public void exitArrayState(String key, List<Object> values) {
        // pop the next higher state and inform it that we have finished parsing this element
        state = stateStack.pop();
        state.putList(key, values);

        if (log.isTraceEnabled()) {
            log.trace("Leaving array state.");
        }
    }

    @Override
    public Object arrayDone() {

        // forward event to current state
        state.endArray();

        return null;
    }

    /**
     * Only keyed array starts are expected; the root of the stream is always an object.
     */
    @Override
    public void arrayStart() {

        throw new DravivoRuntimeException("should never be called.");
    }

    @Override
    public void arrayStart(String key) {

        // forward event to current state
        state.startArray(key);
    }

    @Override
    public BSONCallback createBSONCallback() {
        throw new DravivoRuntimeException("should never be called.");
    }

    @Override
    public Object get() {
        throw new DravivoRuntimeException("should never be called.");
    }

    @Override
    public void gotBinary(String key, byte type, byte[] data) {
        throw new DravivoRuntimeException("should never be called.");
    }

    @Override
    public void gotBinaryArray(String key, byte[] data) {

        // forward event to current state
        state.putValue(key, data);
    }

    @Override
    public void gotBoolean(String key, boolean v) {

        // forward event to current state
        // we need to convert the value to Object
        state.putValue(key, (Boolean)v);
    }

    @Override
    public void gotCode(String key, String code) {
        throw new DravivoRuntimeException("should never be called.");
    }

    @Override
    public void gotCodeWScope(String key, String code, Object scope) {
        throw new DravivoRuntimeException("should never be called.");
    }

    @Override
    public void gotDBRef(String key, String v, ObjectId oid) {
        throw new DravivoRuntimeException("should never be called.");
    }

    @Override
    public void gotDate(String key, long millis) {

        // forward event to current state
        state.putValue(key, new Date(millis));
    }

    @Override
    public void gotDouble(String key, double v) {

        // forward event to current state
        // we need to convert the value to Object
        state.putValue(key, (Double)v);
    }

    @Override
    public void gotInt(String key, int v) {

        // forward event to current state
        // we need to convert the value to Object
        state.putValue(key, (Integer)v);
    }

    @Override
    public void gotLong(String key, long v) {

        // forward event to current state
        // we need to convert the value to Object
        state.putValue(key, (Long)v);
    }

    @Override
    public void gotMaxKey(String key) {
        throw new DravivoRuntimeException("should never be called.");
    }

    @Override
    public void gotMinKey(String key) {
        throw new DravivoRuntimeException("should never be called.");
    }

    @Override
    public void gotNull(String key) {

        // forward event to current state
        state.putValue(key, null);
    }

    @Override
    public void gotObjectId(String key, ObjectId v) {
        throw new DravivoRuntimeException("should never be called.");
    }

    @Override
    public void gotRegex(String key, String pattern, String flags) {
        throw new DravivoRuntimeException("should never be called.");
    }

    @Override
    public void gotString(String key, String v) {

        // forward event to current state
        state.putValue(key, v);
    }

    @Override
    public void gotSymbol(String key, String v) {
        throw new DravivoRuntimeException("should never be called.");
    }

    @Override
    public void gotTimestamp(String key, int time, int inc) {
        throw new DravivoRuntimeException("should never be called.");
    }

    @Override
    public void gotUUID(String key, long part1, long part2) {
        throw new DravivoRuntimeException("should never be called.");
    }

    @Override
    public void gotUndefined(String key) {
        throw new DravivoRuntimeException("should never be called.");
    }

    @Override
    public Object objectDone() {

        // forward event to current state
        state.endObject();
        
        return null;
    }

    @Override
    public void objectStart() {

        // this event is triggered for the root document
        state.startRootObject();
    }

    @Override
    public void objectStart(String key) {

        // forward event to current state
        state.startObject(key);
    }

    @Override
    public void objectStart(boolean array) {

        // the semantics of this method are not supported by the model storage implementation
        throw new DravivoRuntimeException("should never be called.");
    }

    @Override
    public void reset() {

        // the semantics of this method are not supported by the model storage implementation
        throw new DravivoRuntimeException("should never be called.");
    }

}
