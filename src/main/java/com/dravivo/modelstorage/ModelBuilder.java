/*
 * Receives each event of the BSON decoder and forwards it to the current state, so each state
 * handles only the events valid at its point in the document. Starting a nested object or array
 * pushes the current state and installs a new one. Finishing one pops the stack and hands the
 * built element or value list to the restored parent state. Two shared maps link the decoding
 * passes: the pointer map resolves pointer fields by ID, and the structure map keeps elements and
 * seen property names from the structure pass for contents mode.
 */
package com.dravivo.modelstorage;

import com.google.common.collect.Maps;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.projects.ModelProject;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;

import org.bson.BSONCallback;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

class ModelBuilder implements BSONCallback {
    private final ILogNode logger;
    private final ModelClassRegistry classRegistry;
    /**
     * Holds parent states waiting for a nested object or array; pushes and pops pair up in the
     * enter and leave methods.
     */
    private final Stack<ModelBuilderState> stack;
    private ModelBuilderState state;
    /**
     * Filled by InitObjectState whenever an element is constructed and read by FillObjectState for
     * pointer fields.
     */
    private final Map<UUID, ModelElement> pointerMap;
    private ModelBuilderMode mode;
    /**
     * Written only in structure mode by leaveObjectState and read by InitObjectState in contents
     * mode.
     */
    private final Map<UUID, StructureInfo> structureMap;

    @java.lang.SuppressWarnings("all")
    public ModelBuilder(final ILogNode logger, final ModelClassRegistry classRegistry) {
        this.logger = logger;
        this.classRegistry = classRegistry;
        this.stack = new Stack<ModelBuilderState>();
        this.state = new InitialState(this);
        this.pointerMap = Maps.<UUID, ModelElement>newHashMap();
        // ModelLoader switches to contents mode after the first document has been decoded.
        this.mode = ModelBuilderMode.STRUCTURE;
        this.structureMap = Maps.<UUID, StructureInfo>newHashMap();
    }

    @java.lang.SuppressWarnings("all")
    public ILogNode getLogger() {
        return this.logger;
    }

    @java.lang.SuppressWarnings("all")
    public ModelClassRegistry getClassRegistry() {
        return this.classRegistry;
    }

    @java.lang.SuppressWarnings("all")
    public Map<UUID, ModelElement> getPointerMap() {
        return this.pointerMap;
    }

    @java.lang.SuppressWarnings("all")
    public ModelBuilderMode getMode() {
        return this.mode;
    }

    @java.lang.SuppressWarnings("all")
    public void setMode(final ModelBuilderMode mode) {
        this.mode = mode;
    }

    @java.lang.SuppressWarnings("all")
    public Map<UUID, StructureInfo> getStructureMap() {
        return this.structureMap;
    }

    /**
     * Only valid after every object has finished, when the stack has unwound back to the initial
     * state.
     */
    public ModelProject getProject() {
        if ((!(state instanceof InitialState))) {
            throw new DravivoRuntimeException("invalid state");
        }
        return ((InitialState)state).getProject();
    }

    /**
     * The current state is pushed so that it receives the finished element through processElement.
     */
    public void enterInitObjectState(final String objectName, final ModelElement element) {
        stack.push(state);
        state = new InitObjectState(this, objectName, element);
        if (logger.isTraceEnabled()) {
            logger.trace((("Entering init object state for \'" + objectName) + "\'."));
        }
    }

    /**
     * There is no push here: the fill state replaces the init state, so the stack top is still the
     * container's state.
     */
    public void enterFillObjectState(final String objectName, final ModelElement element, final ClassInfo classInfo, final Set<String> propertyNames) {
        state = new FillObjectState(this, objectName, element, classInfo, propertyNames);
        if (logger.isTraceEnabled()) {
            logger.trace((("Entering fill object state for \'" + objectName) + "\'."));
        }
    }

    public void leaveObjectState(final String objectName, final ModelElement element, final Set<String> propertyNames) {
        // Recorded before popping, so each element built in the structure pass can be reused in
        // contents mode; element must be non-null because its ID is taken.
        if ((mode == ModelBuilderMode.STRUCTURE)) {
            structureMap.put(element.getId(), new StructureInfo(element, propertyNames));
        }
        state = stack.pop();
        state.processElement(objectName, element);
        if (logger.isTraceEnabled()) {
            logger.trace("Leaving object state.");
        }
    }

    public void enterArrayState(final String arrayName, final ModelElement element) {
        stack.push(state);
        state = new ArrayState(this, arrayName, element);
        if (logger.isTraceEnabled()) {
            logger.trace((("Entering array state for \'" + arrayName) + "\'."));
        }
    }

    public void leaveArrayState(final String arrayName, final List<Object> values) {
        state = stack.pop();
        state.processArray(arrayName, values);
        if (logger.isTraceEnabled()) {
            logger.trace("Leaving array state.");
        }
    }

    /**
     * Always returns null; the loaded model is read through getProject instead.
     */
    public Object arrayDone() {
        state.arrayDone();
        return null;
    }

    /**
     * Only keyed arrays are handled; an array without a key aborts decoding.
     */
    public void arrayStart() {
        throw new DravivoRuntimeException("should never be called.");
    }

    public void arrayStart(final String key) {
        state.arrayStart(key);
    }

    public BSONCallback createBSONCallback() {
        throw new DravivoRuntimeException("should never be called.");
    }

    public Object get() {
        throw new DravivoRuntimeException("should never be called.");
    }

    /**
     * The binary subtype is dropped; the raw bytes are passed on and later turned into a UUID for
     * $ID, pointer and UUID fields.
     */
    public void gotBinary(final String key, final byte type, final byte[] v) {
        state.gotPrimitive(key, v);
    }

    public void gotBinaryArray(final String key, final byte[] v) {
        state.gotPrimitive(key, v);
    }

    public void gotBoolean(final String key, final boolean v) {
        state.gotPrimitive(key, Boolean.valueOf(v));
    }

    /**
     * This callback, like each other throwing callback, rejects its BSON type, which aborts
     * decoding and makes ModelLoader report a read error.
     */
    public void gotCode(final String key, final String v) {
        throw new DravivoRuntimeException("should never be called.");
    }

    public void gotCodeWScope(final String key, final String code, final Object scope) {
        throw new DravivoRuntimeException("should never be called.");
    }

    public void gotDate(final String key, final long millis) {
        state.gotPrimitive(key, new Date(millis));
    }

    public void gotDBRef(final String key, final String ns, final ObjectId id) {
        throw new DravivoRuntimeException("should never be called.");
    }

    public void gotDecimal128(final String key, final Decimal128 v) {
        throw new DravivoRuntimeException("should never be called.");
    }

    public void gotDouble(final String key, final double v) {
        state.gotPrimitive(key, Double.valueOf(v));
    }

    public void gotInt(final String key, final int v) {
        state.gotPrimitive(key, Integer.valueOf(v));
    }

    /**
     * Longs stay Long; FillObjectState narrows them to Integer for int fields, which therefore
     * must arrive as BSON int64.
     */
    public void gotLong(final String key, final long v) {
        state.gotPrimitive(key, Long.valueOf(v));
    }

    public void gotMaxKey(final String key) {
        throw new DravivoRuntimeException("should never be called.");
    }

    public void gotMinKey(final String key) {
        throw new DravivoRuntimeException("should never be called.");
    }

    public void gotNull(final String key) {
        state.gotPrimitive(key, null);
    }

    public void gotObjectId(final String key, final ObjectId v) {
        throw new DravivoRuntimeException("should never be called.");
    }

    public void gotRegex(final String key, final String pattern, final String flags) {
        throw new DravivoRuntimeException("should never be called.");
    }

    public void gotString(final String key, final String v) {
        state.gotPrimitive(key, v);
    }

    public void gotSymbol(final String key, final String v) {
        throw new DravivoRuntimeException("should never be called.");
    }

    public void gotTimestamp(final String key, final int time, final int inc) {
        throw new DravivoRuntimeException("should never be called.");
    }

    public void gotUndefined(final String key) {
        throw new DravivoRuntimeException("should never be called.");
    }

    public void gotUUID(final String key, final long msb, final long lsb) {
        throw new DravivoRuntimeException("should never be called.");
    }

    public Object objectDone() {
        state.objectDone();
        return null;
    }

    /**
     * A start without a key marks the top-level document, which only InitialState handles.
     */
    public void objectStart() {
        state.objectStart();
    }

    public void objectStart(final String key) {
        state.objectStart(key);
    }

    public void reset() {
        throw new DravivoRuntimeException("should never be called.");
    }
}
