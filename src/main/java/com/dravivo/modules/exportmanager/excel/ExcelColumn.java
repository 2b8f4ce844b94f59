/*
 * Models a column at a fixed index that owns a growable list of ExcelCell objects. Blank cells are
 * created on demand, so any non-negative row can be addressed. The column also stores column-wide
 * settings: an auto-size flag, width, cell type and a lazily created style. This class does not
 * apply those settings to its cells; it only holds them.
 */
package com.dravivo.modules.exportmanager.excel;

import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCell;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCellStyle;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelColumn;

import java.util.ArrayList;
import java.util.List;

public class ExcelColumn implements IExcelColumn {
	private boolean autoSizeColumn;
	private boolean hasDefaultStyle;
	private IExcelCellStyle style;
	private int columnIndex;
	private List<ExcelCell> cells;
	private short width;
	private IExcelCell.CellType cellType;

	public ExcelColumn(int column) {
		this.columnIndex = column;
		this.hasDefaultStyle = true;
		cells = new ArrayList<ExcelCell>();
	}

	public boolean isAutoSizeColumn() {
		return autoSizeColumn;
	}

	@Override
	public void setAutoSizeColumn(boolean aAutoSizeColumn) {
		this.autoSizeColumn = aAutoSizeColumn;
	}

	public boolean hasDefaultStyle() {
		return hasDefaultStyle;
	}

	public void setHasDefaultStyle(boolean hasDefaultStyle) {
		this.hasDefaultStyle = hasDefaultStyle;
	}

	@Override
	public IExcelCellStyle getStyle() {
		// Created lazily, as in ExcelCell. hasDefaultStyle stays true until setStyle is called.
		if (style == null) {
			this.style = new ExcelCellStyle();
		}
		return this.style;
	}

	@Override
	public void setStyle(IExcelCellStyle style) {
		this.hasDefaultStyle = false;
		this.style = style;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	@Override
	public ExcelCell getCell(int i) {
		// Only negative rows are rejected.
		if (i < 0) {
			throw new IndexOutOfBoundsException("Column index should be larger than 0");
		}
		// Populate cells until index i exists
		for (int x = 0; x <= i; x++) {
			if (cells.size() == x) {
				cells.add(new ExcelCell(x, columnIndex, ""));
			}
		}
		return cells.get(i);
	}

	/**
	 * Returns the field itself, so changes made by callers act on this column's cells directly.
	 */
	public List<ExcelCell> getCells() {
		return cells;
	}
	
	public short getWidth() {
		return width;
	}

	public void setWidth(short width) {
		this.width = width;
	}

	public IExcelCell.CellType getCellType() {
		return this.cellType;
	}

	@Override
	public void setCellType(IExcelCell.CellType cellType) {
		this.cellType = cellType;
	}
}
