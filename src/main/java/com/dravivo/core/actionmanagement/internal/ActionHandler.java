/*
 * Picks a HandlerFactory for a context and asks it for core or login handlers. The lookup prefers
 * the shared map keyed by the context's XAS id, then the calling thread's fallback factory, and
 * otherwise throws.
 */
package com.dravivo.core.actionmanagement.internal;

import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActionHandler {

	//keep a strategy to create handlers in a multi-app environment.
	private static final ThreadLocal<HandlerFactory> fallbackHandlerFactory = new ThreadLocal<>();
	public static final ConcurrentHashMap<String, HandlerFactory> handlerFactories = new ConcurrentHashMap<>(1, 1.0f);

	static public CoreActionHandler createCoreHandler(IContext context) {
		return handlerFactory(context).createCoreActionHandler(context);
	}

	static public LoginActionHandler createLoginHandler(IContext context, Map<String, ? extends Object> params) {
		return handlerFactory(context).createLoginActionHandler(context, params);
	}

	static public String convertToActionName(String name) {
		// Replaces only the first ".actions." segment, e.g. "a.actions.B" becomes "a.B". The dots
		// are escaped because replaceFirst takes a regex.
		return name.replaceFirst("\\.actions\\.", ".");
	}

	@Deprecated
	static public void setHandlerFactory(HandlerFactory factory) {
		// Sets the factory for the calling thread only; other threads still see none.
		fallbackHandlerFactory.set(factory);
	}

	private static HandlerFactory handlerFactory(IContext context) {
		String xasId = context.getSystemConfiguration().getXASId();
		// The null check matters because ConcurrentHashMap.containsKey throws on a null key.
		if (xasId != null && handlerFactories.containsKey(xasId)) {
			return handlerFactories.get(xasId);
		} else if (fallbackHandlerFactory.get() != null) {
			return fallbackHandlerFactory.get();
		} else {
			throw new IllegalStateException("ActionHandlerComponent not wired!");
		}
	}
}
