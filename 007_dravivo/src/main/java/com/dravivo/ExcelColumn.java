package com.dravivo;

import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCell;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCellStyle;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an Excel column and its cells
 */
public class ExcelColumn implements IExcelColumn {

	private boolean autoSizeColumn;
	private boolean useDefaultStyle;
	private IExcelCellStyle style;
	private int columnIndex;
	private List<ExcelCell> cells;
	private short width;
	private IExcelCell.CellType cellType;

	/**
	 * Create a new Excel column
	 *
	 * @param columnIndex The column number
	 */
	public ExcelColumn(int columnIndex) {
		this.columnIndex = columnIndex;
		this.useDefaultStyle = true;
		this.cells = new ArrayList<ExcelCell>();
	}

	/**
	 * @return Determine if this columns width is automatically set
	 */
	public boolean getAutoSizeColumn() {
		return this.autoSizeColumn;
	}

	/**
	 * @param autoSizeColumn Set to true to let the column width be automatically set
	 */
	@Override
	public void setAutoSizeColumn(boolean autoSizeColumn) {
		this.autoSizeColumn = autoSizeColumn;
	}

	/**
	 * @return True if the column is using the default style
	 */
	public boolean getUseDefaultStyle() {
		return this.useDefaultStyle;
	}

	/**
	 * @param useDefaultStyle Set to true to use the default style
	 */
	public void setUseDefaultStyle(boolean useDefaultStyle) {
		this.useDefaultStyle = useDefaultStyle;
	}

	/**
	 * Get the style
	 *
	 * @return The style of this column
	 */
	@Override
	public IExcelCellStyle getStyle() {
		// The style is created on first access. Reading it does not switch off useDefaultStyle;
		// only setStyle does.
		if (style == null) {
			this.style = new ExcelCellStyle();
		}
		return this.style;

	}

	/**
	 * Set a style for this column. Setting a style will switch off the default style.
	 */
	@Override
	public void setStyle(IExcelCellStyle style) {
		this.useDefaultStyle = false;
		this.style = style;
	}

	public int getColumnIndex() {
		return this.columnIndex;
	}

	/**
	 * Gets the specific cell from this column, creating any missing cells up to it
	 *
	 * @param row The row number
	 * @return The cell retrieved from the column
	 */
	public ExcelCell getOrCreateCell(int row) {
		if (row < 0) {
			// Row 0 is allowed; only negative values are rejected, whatever the message says.
			throw new IndexOutOfBoundsException("Column index should be larger than 0");
		}

		for (int i = 0; i <= row; i++) {
			if (this.cells.size() == i) {
				this.cells.add(new ExcelCell(this.columnIndex, i, ""));
			}
		}
		return this.cells.get(row);

	}

	/**
	 * Return all the cells that belong to this column
	 *
	 * @return The list of cells
	 */
	public List<ExcelCell> getCells() {
		return this.cells;
	}

	public short getWidth() {
		return this.width;
	}

	@Override
	public void setWidth(short width) {
		this.width = width;
	}

	public IExcelCell.CellType getCellType() {
		return this.cellType;
	}

	@Override
	public void setCellType(final IExcelCell.CellType cellType) {
		this.cellType = cellType;
	}

	@Override
	public IExcelCell getCell(int rowIndex) {
		return this.getOrCreateCell(rowIndex);
	}
}
