/*
 * Returns the delegate registered under the XAS ID of the context's system configuration, read
 * from a shared concurrent map.
 */
package com.dravivo.webui.internal.component;

import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides the implementation of the web UI delegate interface.
 */
public class CustomJavaActionDelegateProvider
{
	public static final ConcurrentHashMap<String, CustomJavaActionDelegate> customJavaActionDelegates = new ConcurrentHashMap<String, CustomJavaActionDelegate>(4);

	public static CustomJavaActionDelegate get(IContext context)
	{
		CustomJavaActionDelegate customJavaActionDelegate = customJavaActionDelegates.get(context.getSystemConfiguration().getXASId());
		// An unregistered ID throws IllegalStateException, so callers never get null.
		if (customJavaActionDelegate == null)
			throw new IllegalStateException("CustomJavaActionComponent not wired!");
		return customJavaActionDelegate;
	}

}
