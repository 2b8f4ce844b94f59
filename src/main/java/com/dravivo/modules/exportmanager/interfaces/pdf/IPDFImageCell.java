/*
 * Deprecated image cell that adds a getter typed to the image cell style.
 */
package com.dravivo.modules.exportmanager.interfaces.pdf;

@Deprecated
public interface IPDFImageCell extends IPDFCell {
	IPDFImageCellStyle getStyle();
}
