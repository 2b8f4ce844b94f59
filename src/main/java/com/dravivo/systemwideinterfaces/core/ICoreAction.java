package com.dravivo.systemwideinterfaces.core;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * call is redeclared without a throws clause, so implementations cannot throw checked exceptions
 * from it, unlike Callable.
 */
public interface ICoreAction<T> extends Callable<T> {

	/**
	 * Returns the Context in which this action is being executed.
	 * @return
	 */
	public IContext getContext();

	/**
	 * Main method to override for action implementation
	 */
	@Override
	public T call();
	
	/**
	 * Returns the name of the action.
	 * @return
	 */
	public String getActionName();
	
	/**
	 *  Returns a json string with the meta information of the action
	 * @return
	 */
	public String getMetaInfoJsonString();

	/**
	 * Returns the objects the action was called with
	 * @return
	 */
	public List<IDravivoObject> getEventObjects();
}
