package com.dravivo.systemwideinterfaces.core;

import com.dravivo.core.actionmanagement.ActionListener;
import com.dravivo.core.component.LocalComponent;

/**
 * Restricted to UserAction subclasses, so only user-defined actions can be listened to here.
 */
public abstract class UserActionListener<T extends UserAction<?>> extends ActionListener<T> {

	/**
	 * Constructor. Can be used in user code to listen to actions of the given type.
	 * @param actionType
	 */
	public UserActionListener(Class<T> actionType) {
		// The given class selects which action type this listener receives.
		super(actionType);
	}
	
	/**
	 * For listeners of a component; the component is kept by the subclass where its check needs it.
	 */
	public UserActionListener(LocalComponent component, Class<T> actionType) {
		this(actionType);
	}

}
