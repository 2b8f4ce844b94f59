/*
 * Deprecated PDF grid cell that takes a style, text content and a column span.
 */
package com.dravivo.modules.exportmanager.interfaces.pdf;

@Deprecated
public interface IPDFCell {
	
	public void setStyle(IPDFCellStyle style);
	
	public void setContent(String content);
		
	public void setColSpan(int span);
}
