/*
 * Publishes the IHttpConfiguration that OSGi injects through a static getter, which returns null
 * until setHttpConfiguration has run.
 */
package com.dravivo.http;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(immediate = true)
public class HttpConfiguration {
	/**
	 * Volatile, so a value set by the injecting thread is visible to every thread that calls
	 * getInstance.
	 */
	private static volatile IHttpConfiguration httpConfiguration;

	public static IHttpConfiguration getInstance() {
		return httpConfiguration;
	}

	@Reference
	public void setHttpConfiguration(IHttpConfiguration conf) {
		HttpConfiguration.httpConfiguration = conf;
	}
}
