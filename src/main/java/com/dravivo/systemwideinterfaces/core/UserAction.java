package com.dravivo.systemwideinterfaces.core;

import com.dravivo.core.actionmanagement.CoreAction;

/**
 * Subclasses implement executeAction; execute only delegates to it, so code before or after the
 * action belongs in listeners or in the action handler.
 */
public abstract class UserAction<R> extends CoreAction<R> { 
	
	/**
	 * Constructor. Should not be used directly
	 * @param context
	 */
	public UserAction(IContext context) {
		super(context);
	}

	/**
	 * Executes the action, calls {@link #executeAction()}, which should be implemented.
	 * @throws Exception
	 */
	@Override
	public R execute() throws Exception {
		// Exceptions from executeAction propagate unchanged.
		return executeAction();
	}

	public abstract R executeAction() throws Exception;
}
