/*
 * Looks up the Excel exporter delegate registered under the context's XAS id in a shared
 * concurrent map.
 */
package com.dravivo.modules.exportmanager.excel.internal;

import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.concurrent.ConcurrentHashMap;

public class ExcelExporterProvider
{
	public static final ConcurrentHashMap<String, ExcelExporterDelegate> excelExporters = new ConcurrentHashMap<>(4);
	
	public static ExcelExporterDelegate get(IContext context)
	{
		// Unlike EmailModuleProvider there is no fallback here, so a null context throws
		// NullPointerException.
		ExcelExporterDelegate delegate = excelExporters.get(context.getSystemConfiguration().getXASId());
		if (delegate == null)
		{
			throw new IllegalStateException("Excel exporter not wired.");
		}
		return delegate;
	}
}
