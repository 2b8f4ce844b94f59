package com.dravivo.core.actionmanagement;

/**
 * An event action of an action listener: the name of the action (microflow or Java action) to
 * run, and whether a false result aborts the listened action.
 */
public final class EventActionInfo {

	public final String actionName;
	public final boolean raiseExceptionOnFalse;

	public EventActionInfo(String actionName, boolean raiseExceptionOnFalse) {
		this.actionName = actionName;
		this.raiseExceptionOnFalse = raiseExceptionOnFalse;
	}

	@Override
	public String toString() {
		return actionName;
	}
}
