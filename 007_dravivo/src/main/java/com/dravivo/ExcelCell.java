/*
 * Holds one spreadsheet cell: its column and row, string content, cell type, height, date format,
 * localisation flag and style. Exporters read these values back through the getters.
 */
package com.dravivo;

import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCell;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCellStyle;

import java.text.DateFormat;

public class ExcelCell implements IExcelCell {


    private int column;
    private int row;
    private float height;
    private String content;
    private DateFormat dateFormat;
    /**
     * True until setStyle is called; getStyle creating a style leaves it true.
     */
    private boolean defaultStyle;
    private CellType cellType;
    private IExcelCellStyle style;
    /**
     * Defaults to true, so content is localised unless setLocalize(false) is called.
     */
    private boolean localize = true;


    public ExcelCell(int column, int row, String content) {
        this.column = column;
        this.row = row;
        this.content = content;
        this.defaultStyle = true;
        // New cells start as STRING with the default style, no date format and height 0.
        this.cellType = CellType.STRING;
    }


    public int getColumn() {
        return column;
    }


    public int getRow() {
        return row;
    }


    /**
     * Creates an empty ExcelCellStyle on first access and reuses it afterwards, so changes made
     * through it persist on this cell.
     */
    public IExcelCellStyle getStyle() {
        if (style == null)
            style = new ExcelCellStyle();

        return style;
    }


    /**
     * Always clears defaultStyle, even if the style passed in is null.
     */
    public void setStyle(IExcelCellStyle cellStyle) {
        this.style = cellStyle;
        defaultStyle = false;
    }


    public String getContent() {
        return content;
    }


    public void setContent(String content) {
        this.content = content;
    }


    public boolean isDefaultStyle() {
        return this.defaultStyle;
    }


    public void setDefaultStyle(boolean defaultStyle) {
        this.defaultStyle = defaultStyle;
    }


    public CellType getCellType() {
        return this.cellType;
    }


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
        return dateFormat;
    }


    public void setDateFormat(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }


    public boolean shouldLocalize() {
        return localize;
    }


    public void setLocalize(boolean localize) {
        this.localize = localize;
    }
}
