package com.dravivo.modules.microflowengine.microflow;

import java.util.Map;

/**
 * The variables of one microflow run, plus the latest error caught by its error handling.
 */
public interface Scope {

	Object getVariable(String name);

	void setVariable(String name, Object value);

	Map<String, Object> getVariables();

	Throwable getLatestError();

	void setLatestError(Throwable error);

	Microflow getMicroflow();
}
