/*
 * Deprecated grid column that hands out its text or image cell by row index.
 */
package com.dravivo.modules.exportmanager.interfaces.pdf;

@Deprecated
public interface IPDFColumn {

	public IPDFTextCell getPDFTextCell(int row);
	public IPDFImageCell getPDFImageCell(int row);
}
