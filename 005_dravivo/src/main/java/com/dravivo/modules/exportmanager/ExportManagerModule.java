package com.dravivo.modules.exportmanager;

import com.dravivo.core.CoreException;
import com.dravivo.modules.exportmanager.excel.ExcelExporter;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelGrid;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.ArrayList;
import java.util.List;

public class ExportManagerModule
{
	/**
	 * Generate a new excelgrid to add excel sheets to a workbook.
	 * 
	 * @return IExcelGrid
	 */
	public static IExcelGrid createExcelGrid()
	{
		// Forwards to ExcelExporter, which makes the grid through its delegate.
		return ExcelExporter.createExcelGrid();
	}
	
	/**
	 * Generates an excel workbook with a single sheet and writes it to the current context. When
	 * this occurs, it is no longer guaranteed that FileDocument-related changes are reflected in the datasource. 
	 * Note that this is only guaranteed for the sql data source. (if it is Excel, CSV or XML you need
	 * to add the system.objects to the "objectsToRetrieve").
	 * 
	 * Note: the behaviour of this method differs from the one in MxTransfer, in which it is not allowed to generate
	 * a workbook without headers.
	 *
	 * @param context
	 * @param objectToExport, contains the IExportList to export
	 * @param filetitle, used to generate the drawing's title within the sheet.
	 * @param excelGrid
	 */
	public static IDravivoObject generateXLS(IContext context,
			IDravivoObject objectToExport, String filetitle,
			IExcelGrid excelGrid) throws CoreException
	{
		// Wraps the single grid in a list so the multi-sheet path handles both cases.
		List<IExcelGrid> excelGrids = new ArrayList<IExcelGrid>();
		excelGrids.add(excelGrid);
		
		// This produces a workbook with one sheet, built from the given grid.
		return ExcelExporter.generateXLS(context, objectToExport, filetitle,
				excelGrids);
	}
	
	/**
	 * Generates an excel workbook with a multiple sheet and writes it to the current context. When
	 * this occurs, it is no longer guaranteed that FileDocument-related changes are reflected in the datasource. 
	 * Note that this is only guaranteed for the sql data source. (if it is Excel, CSV or XML you need
	 * to add the system.objects to the "objectsToRetrieve").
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
		// Passes the grids on unchanged; each grid in the list becomes one sheet.
		return ExcelExporter.generateXLS(context, objectToExport, filetitle,
				excelGrids);
	}
	
	/**
	 * Generates an excel workbook and writes it to the current context. When this occurs, it
	 * is no longer guaranteed that FileDocument-related changes are reflected in the datasource. 
	 * Note that this is only guaranteed for the sql data source. (if it is Excel, CSV or XML you need
	 * to add the system.objects to the "objectsToRetrieve").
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
	 * @param columnNames, contains comma separated names of the columns
	 * @param generateHeaderRow, is true, the first row will hold attribute names.
	 */
	public static IDravivoObject generateXLS(IContext context,
			IDravivoObject objectToExport, String filetitle,
			List<String> columnNames, boolean generateHeaderRow)
			throws CoreException
	{
		// A null sheetNames list means no sheet names are given.
		return ExcelExporter.generateXLS(context, objectToExport, filetitle, columnNames,
				generateHeaderRow, null);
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
	 * @param objectToExport, contains the IExportList to export
	 * @param filetitle, used to generate the drawing's title within the sheet.
	 * @param columnNames, contains comma separated names of the columns
	 * @param generateHeaderRow, is true, the first row will hold attribute names.
	 */
	public static IDravivoObject generateXLS(IContext context,
			IDravivoObject objectToExport, String filetitle, String columnNames,
			boolean generateHeaderRow) throws CoreException
	{
		// The whole comma-separated string becomes one list entry; it is not split here. For
		// example, "A,B,C" gives a list of one element, "A,B,C".
		List<String> columnNamesList = new ArrayList<String>();
		columnNamesList.add(columnNames);
		
		// A null sheetNames list means no sheet names are given, as in the List overload.
		return ExcelExporter.generateXLS(context, objectToExport, filetitle, columnNamesList,
				generateHeaderRow, null);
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
    * @param objectToExport, contains the IExportList to export
    * @param filetitle, used to generate the drawing's title within the sheet.
    * @param commaSeparatedColumnNames, contains comma separated names of the columns
    * @param generateHeaderRow, is true, the first row will hold attribute names.
    * @param sheetNames, comma separated names of the sheet, 
    * 		 it is allowed to enter only the first sheet names. 
    * 		 if the generateHeaderRow is set to false it is not allowed to have an empty sheet name
    * @throws CoreException
    */
	public static IDravivoObject generateXLS(IContext context,
			IDravivoObject objectToExport, String filetitle,
			String commaSeparatedColumnNames, boolean generateHeaderRow,
			List<String> sheetNames) throws CoreException
	{
		// As above, the string is wrapped as a single entry; any splitting on commas is left to
		// the exporter delegate.
		List<String> commaSeparatedColumnNamesList = new ArrayList<String>();
		commaSeparatedColumnNamesList.add(commaSeparatedColumnNames);
		
		// sheetNames is passed on unchanged; the empty-name rule when generateHeaderRow is false
		// is applied further on, not here.
		return ExcelExporter.generateXLS(context, objectToExport, filetitle, commaSeparatedColumnNamesList,
				generateHeaderRow, sheetNames);
	}
}
