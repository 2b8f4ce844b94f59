/*
 * Deprecated image cell style that adds fitting to the cell and horizontal alignment.
 */
package com.dravivo.modules.exportmanager.interfaces.pdf;

@Deprecated
public interface IPDFImageCellStyle extends IPDFCellStyle {
	
	void setShouldFitToCell(boolean shouldFit);
	
	void setHorizontalAlignment(HorizontalAlignment halignment);
	
	public enum HorizontalAlignment {
		/**
		 * Use hAlign() for the code and not ordinal(): MIDDLE is declared first with ordinal 0 but
		 * has code 1.
		 */
		MIDDLE(1), LEFT(0), RIGHT(2);
		
		private final int hAlign;
		
		private HorizontalAlignment(int align) {
			hAlign = align;
		}
		
		public int hAlign() {return hAlign;}
			
	}

}
