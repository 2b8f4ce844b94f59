/*
 * Describes one spreadsheet cell at a fixed row and column. It carries text content, a cell type,
 * an optional date format, a height and a style. The style is created lazily on first access, so
 * callers can edit it in place. setStyle swaps in another style and marks the cell as explicitly
 * styled. A new cell starts as a STRING cell with localization on and height 0.
 */
package com.dravivo.modules.exportmanager.excel;

import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCell;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCellStyle;

import java.text.DateFormat;

public class ExcelCell implements IExcelCell {
	private int row;

	private int column;

	private float height;

	private String content;

	private DateFormat format;

	private boolean hasDefaultStyle;

	private CellType cellType;

	private IExcelCellStyle style;

	/**
	 * Starts true; only setLocalize changes it.
	 */
	private boolean shouldLocalize = true;

	public ExcelCell(int row, int column, String content) {
		this.row = row;
		this.column = column;
		this.content = content;
		this.hasDefaultStyle = true;
		this.cellType = CellType.STRING;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	@Override
	public IExcelCellStyle getStyle() {
		// Creates an empty style on first access and keeps it, so later calls return the same
		// object. hasDefaultStyle stays true here even if the caller then edits that style.
		if(this.style == null){
			this.style = new ExcelCellStyle();
		}
		return this.style;
	}

	@Override
	public void setStyle(IExcelCellStyle style) {
		this.style = style;
		// Only this setter or setHasDefaultStyle clears the default flag; getStyle alone never
		// does.
		this.hasDefaultStyle = false;

	}

	/**
	 * @return the content
	 */
	@Override
	public String getContent() {
		return content;
	}

	/**
	 * @param content
	 *            the content to set
	 */
	@Override
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * @return the hasDefaultStyle
	 */
	public boolean hasDefaultStyle() {
		return hasDefaultStyle;
	}

	/**
	 * @param hasDefaultStyle
	 *            the hasDefaultStyle to set
	 */
	public void setHasDefaultStyle(boolean hasDefaultStyle) {
		this.hasDefaultStyle = hasDefaultStyle;
	}

	/**
	 * @return the cellType
	 */
	public CellType getCellType() {
		return cellType;
	}

	/**
	 * @param cellType
	 *            the cellType to set
	 */
	@Override
	public void setCellType(CellType cellType) {
		this.cellType = cellType;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public DateFormat getDateFormat() {
		return format;
	}

	public void setDateFormat(DateFormat format) {
		this.format = format;
	}

	public boolean shouldLocalize() {
		return shouldLocalize;
	}

	public void setLocalize(boolean shouldLocalize) {
		this.shouldLocalize = shouldLocalize;
	}

}
