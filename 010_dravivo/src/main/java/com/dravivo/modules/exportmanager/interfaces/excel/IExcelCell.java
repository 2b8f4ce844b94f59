/*
 * Cell in an Excel export that holds text content, a style, a date format, a cell type and a row
 * height; the type is one of boolean, numeric, string or date.
 */
package com.dravivo.modules.exportmanager.interfaces.excel;

import java.text.DateFormat;

public interface IExcelCell {
    public IExcelCellStyle getStyle();
    public void setStyle(IExcelCellStyle style);
    
    public void setContent(String content);
    public String getContent();

    public void setDateFormat(DateFormat dateFormat);
    public DateFormat getDateFormat();
    public void setCellType(CellType cellType);
    
    public void setHeight(float height);
    

    
    public enum CellType {
        BOOLEAN, NUMERIC, STRING, DATE
    }
    
    
}
