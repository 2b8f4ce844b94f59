/*
 * Describes one spreadsheet cell: its text content, style, type, date format, height and whether
 * it is localized.
 */
package com.dravivo.modules.exportmanager.interfaces.excel;

import java.text.DateFormat;

public interface IExcelCell
{
	public enum CellType
	{
		BOOLEAN, NUMERIC, STRING, DATE
	}
	
	public IExcelCellStyle getStyle();
	public void setStyle(IExcelCellStyle style);
	public void setContent(String value);
	public String getContent();
	public DateFormat getDateFormat();
	public void setDateFormat(DateFormat df);
	/**
	 * Content is always set and read as a String, whatever the CellType.
	 */
	public void setCellType(CellType type);
	public void setHeight(float height);
	public boolean shouldLocalize();
	public void setLocalize(boolean localize);
}
