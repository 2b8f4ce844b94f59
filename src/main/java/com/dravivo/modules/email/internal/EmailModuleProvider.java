/*
 * Maps XAS ids to e-mail delegates in a shared concurrent map that is filled from outside this
 * class, and looks one up on each call.
 */
package com.dravivo.modules.email.internal;

import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.concurrent.ConcurrentHashMap;

@Deprecated
public class EmailModuleProvider
{
	public static final ConcurrentHashMap<String, EmailModuleDelegate> emailModules = new ConcurrentHashMap<>(4);
	
	public static EmailModuleDelegate get(IContext context)
	{
		// Without a context, the delegate is that of the runtime's main component.
		EmailModuleDelegate delegate = emailModules.get((context == null ? MxRuntimeImpl.getInstance().getMainComponent().configuration()
				: context.getSystemConfiguration()).getXASId());
		// An id with no registered delegate fails at once with IllegalStateException instead of
		// returning null.
		if (delegate == null)
		{
			throw new IllegalStateException("Email module not wired.");
		}
		return delegate;
	}
}
