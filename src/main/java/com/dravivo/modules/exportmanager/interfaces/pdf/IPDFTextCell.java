/*
 * Deprecated text cell that adds a getter typed to the text cell style.
 */
package com.dravivo.modules.exportmanager.interfaces.pdf;

@Deprecated
public interface IPDFTextCell extends IPDFCell{

	IPDFTextCellStyle getStyle();
	
}
