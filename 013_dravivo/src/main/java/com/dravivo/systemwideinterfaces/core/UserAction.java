package com.dravivo.systemwideinterfaces.core;

import com.dravivo.core.actionmanagement.internal.CoreActionHandler;
import com.dravivo.core.actionmanagement.internal.InternalCoreAction;

/**
 * Subclasses implement executeAction; execute only delegates to it, so code before or after the
 * action belongs in listeners or in the action handler.
 */
public abstract class UserAction<R> extends InternalCoreAction<R> { 
	
	/**
	 * Constructor. Should not be used directly
	 * @param context
	 */
	public UserAction(IContext context) {
		super(context);
	}

	/**
	 * Constructor. Should not be used directly
	 * @param handler
	 */
	public UserAction(CoreActionHandler handler) {
		super(handler);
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
