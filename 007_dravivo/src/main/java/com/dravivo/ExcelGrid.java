package com.dravivo;

import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCellStyle;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelColumn;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelGrid;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a Excel Grid
 */
public class ExcelGrid implements IExcelGrid
{
private IExcelCellStyle defaultStyle;
private List<ExcelColumn> columns;
private String name;

 /**
 * Create a new Excel grid
 */
public ExcelGrid()
{
    this.columns = new ArrayList<ExcelColumn>();
}

 /**
 * Set the name of the grid
 */
@Override
public void setName(String name)
{
	this.name = name;
}

/**
 * @return The name of the grid
 */
@Override
public String getName()
{
	return this.name;
}

/**
 * @return The style of the grid
 */
@Override
public IExcelCellStyle getDefaultStyle()
{
	// The default style is created on first access, so it never returns null.
	if(this.defaultStyle == null)
    {
        this.defaultStyle = new ExcelCellStyle();
    }
    return this.defaultStyle;
}

/**
 * Set the default style of this grid
 */
@Override
public void setDefaultStyle(IExcelCellStyle defaultStyle)
{
	this.defaultStyle = defaultStyle;
}

/**
 * Get a column from the list of columns, creating any missing columns up to it
 * @return The column at the given index
 */
public ExcelColumn getOrCreateColumn(int col)
{
    if(col < 0)
    {
        throw new IndexOutOfBoundsException("Column index should be larger than 0");
    }

    for(int i = 0; i <= col; i++)
    {
        if(this.columns.size() == i)
        {
            this.columns.add(new ExcelColumn(this.columns.size()));
        }
    }
    return this.columns.get(col);
}

/**
 * @return All the columns in this grid
 */
public List<ExcelColumn> getColumns()
{
	return this.columns;
}

@Override
public IExcelColumn getColumn(int index) {
        return this.getOrCreateColumn(index);
}
}
