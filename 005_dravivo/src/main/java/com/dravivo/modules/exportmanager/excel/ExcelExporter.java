package com.dravivo.modules.exportmanager.excel;

import com.dravivo.core.CoreException;
import com.dravivo.modules.exportmanager.excel.internal.ExcelExporterDelegate;
import com.dravivo.modules.exportmanager.excel.internal.ExcelExporterObject;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelGrid;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.List;

/**
 * Provides the Excel export function calls.
 */
public class ExcelExporter
{
	/**
	 * Obtained afresh on each call; all static methods use it.
	 */
	private static ExcelExporterDelegate delegate = null;

	private static ExcelExporterDelegate getDelegate()
	{
		delegate = ExcelExporterObject.createDelegate();
		return delegate;
	}
	
	/**
	 * Generates an excel workbook and writes it to the current context. When this occurs, it
	 * is no longer guaranteed that FileDocument-related changes are reflected in the datasource. 
	 * Note that this is only guaranteed for the sql data source. (if it is Excel, CSV or XML you need
	 * to add the system.objects to the 'objectsToRetrieve').
	 * 
	 * Note: the behaviour of this method differs from the one in MxTransfer, in which it is not allowed to generate
	 * a workbook without headers.
	 *
	 * @param context
	 * @param objectToExport, contains the IExportList to export
	 * @param filetitle, used to generate the drawing's title within the sheet.
	 * @param excelGrids
	 */
	public static IDravivoObject generateXLS(IContext context,
			IDravivoObject objectToExport, String filetitle,
			List<IExcelGrid> excelGrids) throws CoreException
	{
		// The caller's list of grids is passed on unchanged.
		return getDelegate().generateXLS(context, objectToExport, filetitle, excelGrids);
	}
	
	/**
	 * Generates an excel workbook and writes it to the current context. When this occurs, it
	 * is no longer guaranteed that FileDocument-related changes are reflected in the datasource. 
	 * Note that this is only guaranteed for the sql data source. (if it is Excel, CSV or XML you need
	 * to add the system.objects to the 'objectsToRetrieve').
	 * 
	 * Note: the behaviour of this method differs from the one in MxTransfer, in which it is not allowed to generate
	 * a workbook without headers.
	 *
	 * If the number of columnNames is less than the number of referenced attributes, then the first columnNames are
	 * used first. 
	 *
	 * @param context
	 * @param objectToExport, contains the IExportList to export
	 * @param filetitle, used to generate the drawing's title within the sheet.
	 * @param commaSeparatedColumnNames, contains comma separated names of the columns
	 * @param generateHeaderRow, is true, the first row will hold attribute names.
	 * @param sheetNames, contains comma separated names of the sheet, 
	 * 		  it is allowed to give empty or omit sheet-names. 
	 * 		  when the generateHeaderRow is set to false, it is not allowed to have an empty sheet name.		 
	 * @throws CoreException
	 */
	public static IDravivoObject generateXLS(IContext context, IDravivoObject objectToExport,
			String filetitle, List<String> commaSeparatedColumnNames, boolean generateHeaderRow,
			List<String> sheetNames) throws CoreException
	{
		// commaSeparatedColumnNames is a list; each entry is one comma-separated string of column
		// names.
		return getDelegate().generateXLS(context, objectToExport, filetitle, commaSeparatedColumnNames, generateHeaderRow, sheetNames);
	}
	
	/**
	 * Generate a new excelgrid to add excel sheets to a workbook.
	 * 
	 * @return IExcelGrid
	 */
	public static IExcelGrid createExcelGrid()
	{
		// Each call returns the grid the delegate creates.
		return getDelegate().createExcelGrid();
	}
}
