/*
 * Holds a PDF table cell's position, text, visibility and column span, and leaves the style to
 * subclasses. toPdfCell turns the text into a PdfPCell through that style.
 */
package com.dravivo;

import com.lowagie.text.pdf.PdfPCell;
import com.dravivo.modules.exportmanager.interfaces.pdf.IPDFCell;
import com.dravivo.modules.exportmanager.interfaces.pdf.IPDFCellStyle;

@Deprecated
public abstract class AbstractPdfCell implements IPDFCell {
private int row;
private int column;
private String content;
/**
 * Cells start out visible; the field is protected, so subclasses can change it directly.
 */
protected boolean visible;
/**
 * Stays 0 until setColSpan is called.
 */
private int colSpan;
        
	public AbstractPdfCell(int row, int column, String content) {
	        this.row = row;
	        this.column = column;
	        this.content = content;
	        this.visible = true;
	}
        
	public int getRow() {
	        return this.row;
	}
        
	public int getColumn() {
	        return this.column;
	}
        
	public abstract IPDFCellStyle getCellStyle();
	
	/**
	 * The subclass style must be an AbstractCellStyle, which builds the PdfPCell from the current
	 * content.
	 */
	public PdfPCell toPdfCell()
	{
		return ((AbstractCellStyle)this.getCellStyle()).createCell(this.content);
	}
	
	public String getContent()
	{
		return this.content;
	}
	
	@Override
	public void setContent(String content)
	{
		this.content = content;
	}
        
	public boolean getVisible(){
	        return this.visible;
	}
        
	public void setVisible(boolean visible){
	        this.visible = visible;
	}
        
	public int getColSpan()
	{
	        return this.colSpan;
	}
        
	@Override
	public void setColSpan(int colSpan)
	{
	        this.colSpan = colSpan;
	}
}
