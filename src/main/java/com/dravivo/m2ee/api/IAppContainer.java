package com.dravivo.m2ee.api;

/**
 * DEPRECATED: container with which admin actions can be registered.
 * 
 */

@Deprecated
public interface IAppContainer {

	/**
	 * Register an admin action.
	 * 
	 * @param aa {@link AdminAction} implemented action
	 */
	public void registerAdminAction(AdminAction aa);

	/**
	 * Register a monitoring action: an admin action that only reports on the runtime.
	 * 
	 * @param aa {@link AdminAction} implemented action
	 */
	public void registerMonitoringAction(AdminAction aa);

	/**
	 * The MIME type the container serves a file of this name with, or null when it knows none.
	 */
	public String getMimeType(String fileName);

}
