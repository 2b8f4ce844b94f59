/*
 * Holds a sheet's name, default style and an index-ordered list of columns. The list grows on
 * demand when a column is requested, and the exporter reads it directly.
 */
package com.dravivo.modules.exportmanager.excel;

import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCellStyle;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelGrid;

import java.util.ArrayList;
import java.util.List;

public class ExcelGrid implements IExcelGrid {

	private IExcelCellStyle defaultStyle;
	private List<ExcelColumn> columns = new ArrayList<ExcelColumn>();
	private String name;

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IExcelCellStyle getDefaultStyle() {
		// The default style is created lazily, so this getter never returns null.
		if (this.defaultStyle == null) {
			this.defaultStyle = new ExcelCellStyle();
		}
		return this.defaultStyle;
	}

	public void setDefaultStyle(IExcelCellStyle defaultStyle) {
		this.defaultStyle = defaultStyle;
	}

	@Override
	public ExcelColumn getColumn(int index) {
		// Negative indexes throw. Any other index appends the missing columns up to it, each
		// numbered by its position. On an empty grid, getColumn(2) creates columns 0, 1 and 2 and
		// returns the last.
		if (index < 0) {
			throw new IndexOutOfBoundsException("Column index should be larger than 0");
		}
		int i = 0;
		while (i <= index) {
			if (columns.size() == i) {
				columns.add(new ExcelColumn(columns.size()));
			}
			i++;
		}
		return columns.get(index);
	}

	public List<ExcelColumn> getColumns() {
		return this.columns;
	}

}
