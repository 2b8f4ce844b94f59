/*
 * Name-to-value variable store for one microflow execution, plus the latest error. A missing name
 * yields null. ObjectFlow reads "$gatewayOutput" from these variables.
 */
package com.dravivo;

import com.google.common.collect.Maps;
import com.dravivo.modules.microflowengine.microflow.Microflow;
import com.dravivo.modules.microflowengine.microflow.Scope;

import java.util.Map;

public class MicroflowScope implements Scope {
	private final Map<String, Object> objectVariables = Maps.newHashMap();
	private MicroflowExecution microflow;
	private Throwable latestError;

	public MicroflowScope(MicroflowExecution microflow) {
		this.microflow = microflow;
	}

	@Override
	public Throwable getLatestError() {
		return latestError;
	}

	@Override
	public void setLatestError(Throwable latestError) {
		this.latestError = latestError;
	}

	@Override
	public Map<String, Object> getVariables() {
		// Returns the live map, so changes made by callers are seen by later lookups.
		return objectVariables;
	}

	@Override
	public Object getVariable(String name) {
		return objectVariables.get(name);
	}

	@Override
	public void setVariable(String name, Object value) {
		objectVariables.put(name, value);
	}

	@Override
	public Microflow getMicroflow() {
		return microflow;
	}

}
