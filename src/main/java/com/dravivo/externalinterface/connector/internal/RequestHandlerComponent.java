/*
 * Holds a single RequestHandlerDelegate in a static field. The OSGi container sets it when it
 * activates this component, and each RequestHandler constructor then fetches it through
 * createDelegate.
 */
package com.dravivo.externalinterface.connector.internal;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

@Component
public class RequestHandlerComponent {
	private static RequestHandlerDelegate requestHandlerDelegate = null;
	
	@Activate
	public RequestHandlerComponent(RequestHandlerDelegate requestHandlerDelegate ) {
		// A second activation throws unless clearComponent has first reset the field, so only one
		// delegate can be wired at a time.
		if (RequestHandlerComponent.requestHandlerDelegate == null) {
			RequestHandlerComponent.requestHandlerDelegate = requestHandlerDelegate;
		} else {
			throw new IllegalStateException("RequestHandlerComponent already wired!");
		}
	}
	
	public static void clearComponent() {
		requestHandlerDelegate = null;
	}
	
	public static RequestHandlerDelegate createDelegate() {
		if ( requestHandlerDelegate != null ) {
			return requestHandlerDelegate;
		} else {
			throw new IllegalStateException("RequestHandlerComponent not wired!");
		}
	}
}
