package com.dravivo.modules.exportmanager.excel;

import com.dravivo.core.CoreException;
import com.dravivo.modules.exportmanager.excel.internal.ExcelExporterProvider;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelGrid;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.List;

/**
 * Uses the implementation of an {@link com.dravivo.modules.exportmanager.excel.internal.ExcelExporterDelegate} to generate a Microsoft Excel file (.xls)
 */
public class ExcelExporter
{
	/**
	 * Generates and returns an Excel spreadsheet file (.xls) in an {@link IDravivoObject}.
	 * Grids are represented by {@link IExcelGrid}, and added as worksheets (tabs) to the Excel spreadsheet.
	 * 
	 * @param context
	 *            the {@link IContext} in which the current operation is executed.
	 * @param excelObject
	 *            the object in which to save the Excel spreadsheet.
	 * @param fileName
	 *            the name of the file, including extension.
	 * @param grids
	 *            a list of {@link IExcelGrid}'s representing worksheets.
	 * @return the excelObject, now containing the generated Excel file.
	 */
	public static IDravivoObject generateXLS(IContext context, IDravivoObject excelObject, String fileName, List<IExcelGrid> grids) throws CoreException
	{
		// Every method resolves the delegate per call, so the XAS id of the given context chooses
		// the implementation and an unregistered id throws IllegalStateException.
		return ExcelExporterProvider.get(context).generateXLS(context, excelObject, fileName, grids);
	}
	
	 /**
	 * Generates and returns an Excel file in an {@link IDravivoObject}.
	 * {@code attributes} must contain the names of all attributes that you want to include.
	 * 
	 * @param context
	 *            the {@link IContext} in which the current operation is executed.
	 * @param excelObject
	 *            the object in which to save the Excel spreadsheet.
	 * @param fileName
	 *            the name of the file, including extension.
	 * @param attributes
	 *            a {@link List} of {@link String} containing the names of the attributes that you want to include.
	 * @param isAttributeLocalized
	 *            {@code true} if the attributes should be localized, {@code false} otherwise.
	 * @param columnHeaders
	 *            a {@link List} of {@link String} containing column headers for each attribute.
	 * @return the excelObject, now containing the generated Excel file.
	 */
	public static IDravivoObject generateXLS(IContext context, IDravivoObject excelObject, String fileName, List<String> attributes, boolean isAttributeLocalized, List<String> columnHeaders) throws CoreException
	{
		// The attributes and columnHeaders lists are forwarded unchanged; any pairing of header to
		// attribute by position is left to the delegate.
		return ExcelExporterProvider.get(context).generateXLS(context, excelObject, fileName, attributes, isAttributeLocalized, columnHeaders);
	}
	
	/**
	 * Create an empty {@link IExcelGrid}. Mostly for use with the {@link #generateXLS} method.
	 * 
	 * @param context
	 *            the {@link IContext} in which the current operation is executed.
	 * @return an {@link IExcelGrid} object.
	 */
	public static IExcelGrid createExcelGrid(IContext context)
	{
		// Requires a wired context even though the returned grid is created without one.
		return ExcelExporterProvider.get(context).createExcelGrid();
	}
}
