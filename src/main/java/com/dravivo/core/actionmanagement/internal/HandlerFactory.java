/*
 * Produces the core and login handlers that ActionHandler hands out, chosen per context by XAS id
 * or per-thread fallback.
 */
package com.dravivo.core.actionmanagement.internal;

import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Map;

/**
 * Creates the handlers used by actions.
 */
public interface HandlerFactory {
	CoreActionHandler createCoreActionHandler(IContext context);

	LoginActionHandler createLoginActionHandler(IContext context, Map<String, ? extends Object> params);

	String validateAndConvertToActionName(String action);
}
