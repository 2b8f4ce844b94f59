/*
 * Describes a sheet column reached through IExcelGrid.getColumn: its width, auto-size, style and
 * type, plus indexed access to its cells.
 */
package com.dravivo.modules.exportmanager.interfaces.excel;

public interface IExcelColumn
{
	public void setAutoSizeColumn(boolean autosize);
	public IExcelCellStyle getStyle();
	public void setStyle(IExcelCellStyle style);
	public void setWidth(short width);
	public void setCellType(IExcelCell.CellType type);
	public IExcelCell getCell(int index);
}
