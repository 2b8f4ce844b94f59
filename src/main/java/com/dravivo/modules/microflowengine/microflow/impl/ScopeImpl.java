/*
 * Stores a microflow's variables in a HashMap along with the latest error. Reading "currentUser",
 * in any letter case, first stores the context's current user object under the name as given.
 * getVariables returns the live map, so changes made through it change the scope.
 */
package com.dravivo.modules.microflowengine.microflow.impl;

import com.google.common.collect.Maps;
import com.dravivo.modules.microflowengine.microflow.Microflow;
import com.dravivo.modules.microflowengine.microflow.Scope;

import java.util.Map;

public class ScopeImpl implements Scope {
	private Microflow microflow;
	
	private final Map<String, Object> variables;
	private Throwable latestError;

	public ScopeImpl(Microflow microflow) {
		this.variables = Maps.newHashMap();
		this.microflow = microflow;
	}

	public Throwable getLatestError() {
		return this.latestError;
	}

	public void setLatestError(Throwable error) {
		this.latestError = error;
	}

	public Map<String, Object> getVariables() {
		return this.variables;
	}

	@Override
	public Object getVariable(String name) {
		if ("currentUser".equalsIgnoreCase(name)) {
			setVariable(name, microflow.getContext().getCurrentUserObject());
		}
		return this.variables.get(name);
	}

	@Override
	public void setVariable(String name, Object value) {
		this.variables.put(name, value);
	}

	@Override
	public Microflow getMicroflow() {
		return microflow;
	}
}
