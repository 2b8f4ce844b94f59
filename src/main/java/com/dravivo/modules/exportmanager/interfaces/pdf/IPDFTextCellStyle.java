/*
 * Deprecated text cell style that adds font, vertical and horizontal alignment settings. Each enum
 * maps its constants to fixed int codes through an accessor.
 */
package com.dravivo.modules.exportmanager.interfaces.pdf;

import java.awt.Color;

@Deprecated
public interface IPDFTextCellStyle extends IPDFCellStyle {

	public void setFontStyle(String familyName,  float fontSize, FontStyle fontStyle, Color fontColor);
	
	void setVerticalAlignment(VerticalAlignment valignment);
	
	void setHorizontalAlignment(HorizontalAlignment halignment);
	
	public enum VerticalAlignment {
		/**
		 * Declaration order does not follow the codes: TOP is 4, MIDDLE 5 and BOTTOM 6, while
		 * their ordinals are 1, 0 and 2.
		 */
		MIDDLE(5), TOP(4), BOTTOM(6);
		
		private final int vAlign;
		
		private VerticalAlignment(int align) {
			vAlign = align;
		}
		
		public int vAlign() {return vAlign;}
		
			
	}
	
	public enum HorizontalAlignment {
		CENTER(1), LEFT(0), RIGHT(2), JUSTIFY(3);
		
		private final int hAlign;
		
		private HorizontalAlignment(int align) {
			hAlign = align;
		}
		
		public int hAlign() {return hAlign;}
			
	}
	
	public enum FontStyle {
		/**
		 * Every code except NORMAL (0) and BOLD_ITALIC is a distinct power of two, and
		 * BOLD_ITALIC's 3 equals BOLD's 1 plus ITALIC's 2.
		 */
		BOLD(1), BOLD_ITALIC(3), STRIKETHRU(8), NORMAL(0), ITALIC(2), UNDERLINE(4);
		
		private final int style;
		
		private FontStyle(int fontStyle) {
			style = fontStyle;
		}
		
		public int style() {return style;}
				
	}
	
}
