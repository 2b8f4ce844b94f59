package com.dravivo.core;

import com.dravivo.core.component.ICore;
import com.dravivo.core.conf.LicenseInfo;
import com.dravivo.datastorage.DataStorage;
import com.dravivo.http.CspHelper;
import com.dravivo.http.Http;
import com.dravivo.integration.Integration;
import com.dravivo.metrics.Metrics;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.webui.Web;
import com.dravivo.workflows.Workflows;

/**
 * Static entry point of the public API. CoreComponent hands it the runtime's ICore and the module
 * services once the model is loaded; every call is passed on to that ICore.
 */
public final class Core {
	private static volatile ICore component;
	private static volatile Http http;
	private static volatile Integration integration;
	private static volatile DataStorage dataStorage;
	private static volatile Metrics metrics;
	private static volatile LicenseInfo licenseInfo;
	private static volatile Workflows workflows;
	private static volatile Web web;
	private static volatile CspHelper cspHelper;

	private Core() {
	}

	/**
	 * Called on each model-loaded event; a later call replaces the references of an earlier one.
	 */
	public static void initialize(ICore core, Http http, Integration integration, DataStorage dataStorage,
			Metrics metrics, LicenseInfo licenseInfo, Workflows workflows, Web web, CspHelper cspHelper) {
		Core.component = core;
		Core.http = http;
		Core.integration = integration;
		Core.dataStorage = dataStorage;
		Core.metrics = metrics;
		Core.licenseInfo = licenseInfo;
		Core.workflows = workflows;
		Core.web = web;
		Core.cspHelper = cspHelper;
	}

	/**
	 * Commits the object (with events) and returns it as committed.
	 */
	public static IDravivoObject commit(IContext context, IDravivoObject object) throws CoreException {
		return core().commit(context, object);
	}

	/**
	 * Deletes the objects (with events); true when all of them were deleted.
	 */
	public static boolean delete(IContext context, IDravivoObject... objects) {
		return core().delete(context, objects);
	}

	private static ICore core() {
		ICore core = component;
		if (core == null)
			throw new IllegalStateException("Core not initialized.");
		return core;
	}
}
