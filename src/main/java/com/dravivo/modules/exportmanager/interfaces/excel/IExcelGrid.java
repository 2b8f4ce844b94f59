package com.dravivo.modules.exportmanager.interfaces.excel;

/**
 * Represents an Excel sheet.
 */
public interface IExcelGrid
{
	/**
	 * The default style to apply to this {@link IExcelGrid}.
	 * 
	 * @return An {@link IExcelCellStyle} object.
	 */
	public IExcelCellStyle getDefaultStyle();
	/**
	 * The default style to apply to this {@link IExcelGrid}
	 * 
	 * @param style the new default {@link IExcelCellStyle}.
	 */
	public void setDefaultStyle(IExcelCellStyle style);
	/**
	 * Columns are reached by an int index.
	 */
	public IExcelColumn getColumn(int index);
	/**
	 * Appears to give the name of the sheet, since a grid represents one sheet.
	 */
	public void setName(String name);
	public String getName();
}
