package com.dravivo.modules.microflowengine.microflow;

import com.dravivo.core.component.ICore;
import com.dravivo.modules.microflowengine.debugger.internal.MicroflowMonitor;
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowObject;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Map;

/**
 * A running microflow as its actions and the engine see it: its context, its variable scope, its
 * return value and the object it is executing.
 */
public interface Microflow {

	IContext getContext();

	String getName();

	Scope getScope();

	void setScope(Scope scope);

	Object getVariable(String name);

	Map<String, Object> getScopeVariables();

	Object getReturnValue();

	void setReturnValue(Object value);

	void setExceptionToRethrow(Exception exception);

	MicroflowObject getCurrentlyExecutingMicroflowObject();

	boolean stepInto();

	MicroflowMonitor getMonitor();

	ICore getCore();
}
