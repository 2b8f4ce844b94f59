/*
 * Base for the parser's states. Every event handler throws "invalid state", so a subclass accepts
 * only the events it overrides, and any other event stops parsing with an exception.
 */
package com.dravivo;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.util.List;

abstract class ParseState {
	
	/**
	 * The callback that drives this state, used to reach its shared maps and its enter and leave
	 * methods.
	 */
	private BsonModelCallback owner;
	
	public ParseState(BsonModelCallback owner) {
		this.owner = owner;
	}
	
	public BsonModelCallback getOwner() {
		return owner;
	}
	
	public void onObjectLeft(String name, ModelElement instance) {
		throw new DravivoRuntimeException("invalid state");
	}
	
	public void onArrayLeft(String name, List<Object> list) {
		throw new DravivoRuntimeException("invalid state");
	}
	
	public void onNamedArrayStart(String s) {
		throw new DravivoRuntimeException("invalid state");
	}
	public void onArrayDone() {
		throw new DravivoRuntimeException("invalid state");
	}
	
	public void onValue(String s, Object v) {
		throw new DravivoRuntimeException("invalid state");
	}
	
	public void onObjectStart() {	
		throw new DravivoRuntimeException("invalid state");
	}
	
	public void onNamedObjectStart(String s) {
		throw new DravivoRuntimeException("invalid state");
	}

	public void onObjectDone() {
		throw new DravivoRuntimeException("invalid state");
	}
}
