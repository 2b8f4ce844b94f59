/*
 * Acts as an OSGi event handler that keeps the nine services passed to its constructor. It hands
 * all of them to Core.initialize when it receives an event whose topic exactly equals the
 * model-loaded string, and it ignores events on any other topic.
 */
package com.dravivo.core.internal;

import com.dravivo.core.Core;
import com.dravivo.core.component.ICore;
import com.dravivo.core.conf.LicenseInfo;
import com.dravivo.datastorage.DataStorage;
import com.dravivo.http.CspHelper;
import com.dravivo.http.Http;
import com.dravivo.integration.Integration;
import com.dravivo.metrics.Metrics;
import com.dravivo.webui.Web;
import com.dravivo.workflows.Workflows;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

@Deprecated
public class CoreComponent implements EventHandler {
	private final Http http;
	private final Integration integration;
	/**
	 * The single-type import makes this com.dravivo.core.component.ICore, which shadows the ICore
	 * interface declared in this same package.
	 */
	private final ICore core;
	private final DataStorage dataStorage;
	private final Metrics metrics;
	private final LicenseInfo licenseInfo;
	private final Workflows workflows;
	private final Web web;
	private final CspHelper cspHelper;

	public CoreComponent(Http http, Integration integration, ICore core,
			DataStorage dataStorage, Metrics metrics, LicenseInfo licenseInfo,
			Workflows workflows, Web web, CspHelper cspHelper) {
		this.http = http;
		this.integration = integration;
		this.core = core;
		this.dataStorage = dataStorage;
		this.metrics = metrics;
		this.licenseInfo = licenseInfo;
		this.workflows = workflows;
		this.web = web;
		this.cspHelper = cspHelper;
	}

	@Override
	public void handleEvent(Event event) {
		// The topic is matched by exact equals, not by wildcard. Each matching event triggers
		// Core.initialize again, so two deliveries mean two calls.
		if(event.getTopic().equals("com/dravivo/events/model/loaded"))
			Core.initialize(core, http, integration, dataStorage, metrics, licenseInfo, workflows, web, cspHelper);
	}
}
