/*
 * Deprecated PDF grid that keeps default text and image cell styles and gives access to its
 * columns by index.
 */
package com.dravivo.modules.exportmanager.interfaces.pdf;

@Deprecated
public interface IPDFGrid {
	
	IPDFTextCellStyle getDefaultTextCellStyle();
	
	void setDefaultTextCellStyle(IPDFTextCellStyle defaultStyle);
	
	IPDFImageCellStyle getDefaultImageCellStyle();
	
	void setDefaultImageCellStyle(IPDFImageCellStyle defaultStyle);
	
	IPDFColumn getColumn(int column);
	
}
