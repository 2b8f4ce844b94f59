/*
 * Receives BSON parse events and forwards each one to the current ParseState, which decides what
 * to do with it. States are nested on a stack: enterInitObject and enterArray save the current
 * state and switch to a new handler, enterFillObject swaps the object handler in place, and
 * leaveObject and leaveArray restore the saved state and notify it. Handlers reach the shared
 * logger, class registry, element map, load mode and pending-element map through the getters. BSON
 * types that the handlers do not accept throw at once.
 */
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

public class BsonModelCallback implements BSONCallback {
	
	private final ILogNode logger;
	private final ModelClassRegistry modelClassRegistry;
	
	/**
	 * States to return to. Each enterInitObject or enterArray must be matched by one leaveObject
	 * or leaveArray, or pop throws EmptyStackException.
	 */
	private final Stack<ParseState> stateStack;
	/**
	 * Receives every event from the BSONCallback methods below.
	 */
	private ParseState currentState;
	private final Map<UUID, ModelElement> elementsById;
	private LoadMode loadMode;
	/**
	 * Filled only while loadMode is STRUCTURE, keyed by element id; a second leave for the same id
	 * replaces the earlier entry.
	 */
	private final Map<UUID, PendingElement> pendingElements;
	
	public BsonModelCallback(ILogNode logger, ModelClassRegistry modelClassRegistry) {
		this.logger = logger;
		this.modelClassRegistry = modelClassRegistry;
		this.stateStack = new Stack<ParseState>();
		// Parsing starts in the project-capture state, which is also the only state
		// getModelProject accepts.
		this.currentState = new ProjectCaptureHandler(this);
		this.elementsById = Maps.newHashMap();
		this.loadMode = LoadMode.STRUCTURE;
		this.pendingElements = Maps.newHashMap();
	}

	public ILogNode getLogger() {
		return logger;
	}
	
	public ModelClassRegistry getModelClassRegistry() {
		return modelClassRegistry;
	}
	
	/**
	 * Returns the live map, so handlers share and mutate this one instance.
	 */
	public Map<UUID, ModelElement> getElementsById() {
		return elementsById;
	}

	public LoadMode getLoadMode() {
		return loadMode;
	}

	public void setLoadMode(LoadMode loadMode) {
		this.loadMode = loadMode;
	}

	/**
	 * Returns the live map that leaveObject fills.
	 */
	public Map<UUID, PendingElement> getPendingElements() {
		return pendingElements;
	}

	/**
	 * Works only when no nested state is current, that is before any enter call or after every
	 * enter has been matched by its leave.
	 */
	public ModelProject getModelProject() {
		if (!(currentState instanceof ProjectCaptureHandler))
			throw new DravivoRuntimeException("invalid state");
		return ((ProjectCaptureHandler)currentState).getProject();
	}

	public void enterInitObject(String name, ModelElement instance) {		
		stateStack.push(currentState);
		currentState = new ElementOpenHandler(this, name, instance);
		
		if (logger.isTraceEnabled())
			logger.trace("Entering init object state for '" + name + "'.");
	}
	
	/**
	 * Does not push: it replaces the init-object state, so leaveObject later pops the state that
	 * enterInitObject saved.
	 */
	public void enterFillObject(String name, ModelElement instance, ClassInfo info, Set<String> members) {
		currentState = new FieldBindingHandler(this, name, instance, info, members);

		if (logger.isTraceEnabled())
			logger.trace("Entering fill object state for '" + name + "'.");
	}

	/**
	 * Records the element before popping, then tells the restored parent state about the finished
	 * object through onObjectLeft.
	 */
	public void leaveObject(String name, ModelElement instance, Set<String> members) {
		if (loadMode == LoadMode.STRUCTURE)
			pendingElements.put(instance.getId(), new PendingElement(instance, members));
		
		currentState = stateStack.pop();
		currentState.onObjectLeft(name, instance);

		if (logger.isTraceEnabled())
			logger.trace("Leaving object state.");
	}
	
	public void enterArray(String name, ModelElement instance) {
		stateStack.push(currentState);
		currentState = new ListFieldHandler(this, name, instance);

		if (logger.isTraceEnabled())
			logger.trace("Entering array state for '" + name + "'.");
	}
	
	
	/**
	 * The restored parent state receives the finished list through onArrayLeft.
	 */
	public void leaveArray(String name, List<Object> list) {
		currentState = stateStack.pop();
		currentState.onArrayLeft(name, list);
		
		if (logger.isTraceEnabled())
			logger.trace("Leaving array state.");
	}
	
	/**
	 * Returns null; results travel through the states, not through this return value.
	 */
	@Override
	public Object arrayDone() {
		
		currentState.onArrayDone();
		return null;
	}

	@Override
	public void arrayStart() {
		// Only named array starts are routed; an unnamed start throws.
		throw new DravivoRuntimeException("should never be called.");
	}

	@Override
	public void arrayStart(String s) {
		currentState.onNamedArrayStart(s);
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
	public void gotBinary(String arg0, byte arg1, byte[] arg2) {
		throw new DravivoRuntimeException("should never be called.");
	}

	@Override
	public void gotBinaryArray(String s, byte[] arr) {
		currentState.onValue(s, arr);
	}

	@Override
	public void gotBoolean(String s, boolean b) {
		currentState.onValue(s, b);
	}

	@Override
	public void gotCode(String arg0, String arg1) {
		throw new DravivoRuntimeException("should never be called.");
	}

	@Override
	public void gotCodeWScope(String arg0, String arg1, Object arg2) {
		throw new DravivoRuntimeException("should never be called.");
	}

	@Override
	public void gotDBRef(String arg0, String arg1, ObjectId arg2) {
		throw new DravivoRuntimeException("should never be called.");
	}

	@Override
	public void gotDate(String s, long l) {
		// The long is taken as milliseconds since the epoch and passed on as a java.util.Date.
		currentState.onValue(s, new Date(l));
	}

	@Override
	public void gotDouble(String s, double v) {
		currentState.onValue(s, v);
	}

	@Override
	public void gotInt(String s, int i) {
		currentState.onValue(s, i);
	}

	@Override
	public void gotLong(String s, long l) {
		currentState.onValue(s, l);
	}

	@Override
	public void gotMaxKey(String arg0) {
		throw new DravivoRuntimeException("should never be called.");
	}

	@Override
	public void gotMinKey(String arg0) {
		throw new DravivoRuntimeException("should never be called.");
	}

	@Override
	public void gotNull(String s) {
		// A BSON null reaches the state as a null value under its name.
		currentState.onValue(s, null);
	}

	@Override
	public void gotObjectId(String arg0, ObjectId arg1) {
		throw new DravivoRuntimeException("should never be called.");
	}

	@Override
	public void gotRegex(String arg0, String arg1, String arg2) {
		throw new DravivoRuntimeException("should never be called.");
	}

	@Override
	public void gotString(String s, String v) {
		currentState.onValue(s, v);
	}

	@Override
	public void gotSymbol(String arg0, String arg1) {
		throw new DravivoRuntimeException("should never be called.");
	}

	@Override
	public void gotTimestamp(String arg0, int arg1, int arg2) {
		throw new DravivoRuntimeException("should never be called.");
	}

	@Override
	public void gotUUID(String arg0, long arg1, long arg2) {
		throw new DravivoRuntimeException("should never be called.");
	}

	@Override
	public void gotUndefined(String arg0) {
		throw new DravivoRuntimeException("should never be called.");
	}

	@Override
	public Object objectDone() {
		currentState.onObjectDone();
		return null;
	}

	@Override
	public void objectStart() {		
		// Unlike arrayStart(), the unnamed object start is forwarded to the state.
		currentState.onObjectStart();
	}

	@Override
	public void objectStart(String s) {
		currentState.onNamedObjectStart(s);
	}

	@Override
	public void objectStart(boolean b) {
		throw new DravivoRuntimeException("should never be called.");
	}

	@Override
	public void reset() {
		throw new DravivoRuntimeException("should never be called.");
	}

}
