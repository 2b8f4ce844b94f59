/*
 * Feedback from the runtime, made of a target type and a kind of action, with its details in a
 * name-to-value parameter map.
 */
package com.dravivo.systemwideinterfaces.core;

import java.util.Map;

public interface IFeedback {
	
	public enum TargetType {SYSTEM, COMPONENT, APPLICATION};

	public enum MessageType {INFO, WARNING, ERROR};
	
	public enum FormTarget {CONTENT, WINDOW, MODAL};
	
	public enum Type {DOWNLOAD_FILE, TEXT_MESSAGE, REFRESH_OBJECT, REFRESH_OBJECT_LIST, REFRESH_CLASS, OPEN_FORM, CLOSE, SHOW_LOGIN, LOGOUT, SHOW_NAVIGATOR, PUSH_TO_CLIENT, NOT_SET};

	public TargetType getTargetType();
	
	public Type getType();
	
	public Map<String, Object> getParams();
}
