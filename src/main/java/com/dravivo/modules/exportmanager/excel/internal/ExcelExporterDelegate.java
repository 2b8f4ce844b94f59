/*
 * Declares the three operations that ExcelExporter forwards to: writing an .xls file into a given
 * object either from grids or from attribute names with headers, and creating an empty grid.
 */
package com.dravivo.modules.exportmanager.excel.internal;

import com.dravivo.core.CoreException;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelGrid;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.List;

public interface ExcelExporterDelegate
{
	IDravivoObject generateXLS(IContext context, IDravivoObject excelObject, String fileName, List<IExcelGrid> grids) throws CoreException;
	
	IDravivoObject generateXLS(IContext context, IDravivoObject excelObject, String fileName, List<String> attributes, boolean isAttributeLocalized, List<String> columnHeaders) throws CoreException;

	IExcelGrid createExcelGrid();
}
