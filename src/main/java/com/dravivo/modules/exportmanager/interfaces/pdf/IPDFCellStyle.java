/*
 * Deprecated border and background settings shared by text and image PDF cell styles; border color
 * and width are set per side.
 */
package com.dravivo.modules.exportmanager.interfaces.pdf;

import com.dravivo.modules.exportmanager.interfaces.Common;

import java.awt.Color;

@Deprecated
public interface IPDFCellStyle {
	void setBorderColor(Common.BorderSide side, Color color);
	
	void setBorderWidth(Common.BorderSide side, float width);
	
	void setBackGroundColor(Color color);
}
