package com.dravivo.systemwideinterfaces.core;

import com.dravivo.core.Core;
import com.dravivo.core.CoreException;

/**
 * Extended interface which provides shortcut methods to a domain object.
 */
public interface IEntityProxy {
	
	/**
	 * Gets the underlying dravivo object
	 */
	public IDravivoObject getDravivoObject();
	
	/**
	 * Gets the underlying dravivo object context
	 */
	public IContext getContext();
	
	/**
	 * Commits the changes to the object using the current context.
	 * @throws CoreException
	 */
	default void commit() throws CoreException {
		// Delegates to the context-taking overload, so an implementation that overrides only that
		// overload changes both.
		commit(getContext());
	}
	
	/**
	 * Commits the changes to the object using the specified context.
	 */
	default void commit(IContext context) throws CoreException {
		// Commits the current object returned by getDravivoObject at call time.
		Core.commit(context, getDravivoObject());
	}
	
	/**
	 * Deletes the object using the current context.
	 */
	default void delete() {
		delete(getContext());
	}
	
	/**
	 * Deletes the object using the specified context.
	 * @param context
	 */
	default void delete(IContext context) {
		// Unlike commit, this declares no checked exception.
		Core.delete(context, getDravivoObject());		
	}
	
}
