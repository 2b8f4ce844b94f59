/*
 * Records cell formatting and converts it into an Apache POI HSSFCellStyle for a given workbook.
 * The choices are per-side border types and colours, font settings, alignment, background colour
 * and a data format string. Setters only store values, and nothing touches POI until
 * getHSSFCellStyle runs. That method creates a new style, plus a new font when font settings were
 * given, in the workbook on every call. It applies only the properties that were set, so anything
 * left unset keeps POI's defaults.
 */
package com.dravivo.modules.exportmanager.excel;

import com.dravivo.modules.exportmanager.interfaces.Common;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCellStyle;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ExcelCellStyle implements IExcelCellStyle {
	/**
	 * Keys are only the four concrete sides, because ALL is expanded on write and never stored.
	 */
	private Map<Common.BorderSide, Color> borderColors;
	private Map<Common.BorderSide, BorderTypes> borderTypes;

	/**
	 * Turned on by either setTextDecoration or setFontStyle. While false, getHSSFCellStyle creates
	 * and attaches no font.
	 */
	private boolean customFont;
	private boolean isBold;
	private boolean isUnderlined;
	private boolean isStrikeOut;
	private boolean isItalic;
	private String fontName;
	/**
	 * Zero, the default, or any negative value means no size is applied.
	 */
	private short fontSize;
	private Color fontColor;

	private Color backGroundColor;

	private HorizontalAlignment hAlign;
	private VerticalAlignment vAlign;
	
	private String dataFormat;

	public ExcelCellStyle() {
		this.borderColors = new HashMap<Common.BorderSide, Color>();
		this.borderTypes = new HashMap<Common.BorderSide, IExcelCellStyle.BorderTypes>();
	}

	@Override
	public void setBorderStyle(Common.BorderSide side, BorderTypes style) {
		// ALL fans out to the four sides, and a later single-side call overrides just that side.
		// For example, ALL with type A followed by TOP with type B leaves bottom, left and right
		// at A and top at B.
		if (side == Common.BorderSide.ALL) {
			this.borderTypes.put(Common.BorderSide.BOTTOM, style);
			this.borderTypes.put(Common.BorderSide.LEFT, style);
			this.borderTypes.put(Common.BorderSide.RIGHT, style);
			this.borderTypes.put(Common.BorderSide.TOP, style);
		} else {
			this.borderTypes.put(side, style);
		}

	}

	@Override
	public void setBorderColor(Common.BorderSide side, Color color) {
		// Uses the same expansion as setBorderStyle, but in a separate map so colours and border
		// types are tracked independently.
		if (side == Common.BorderSide.ALL) {
			this.borderColors.put(Common.BorderSide.BOTTOM, color);
			this.borderColors.put(Common.BorderSide.LEFT, color);
			this.borderColors.put(Common.BorderSide.RIGHT, color);
			this.borderColors.put(Common.BorderSide.TOP, color);
		} else {
			this.borderColors.put(side, color);
		}
	}

	/**
	 * Get poi HSSFCellStyle for current cell
	 * 
	 * @param wb
	 *            representing the workbook the cell style comes from
	 * @return HSSFCellStyle that represents Excel Sheet cell style
	 */
	public HSSFCellStyle getHSSFCellStyle(HSSFWorkbook wb) {
		// Each call registers a new style in the workbook, so calling this once per cell adds one
		// style per cell. The .xls format limits how many styles a workbook can hold.
		HSSFCellStyle result = wb.createCellStyle();

		// set cell border colour
		if (this.borderColors.containsKey(Common.BorderSide.BOTTOM)) {
			result.setBottomBorderColor(this.borderColors.get(Common.BorderSide.BOTTOM).index());
		}
		if (this.borderColors.containsKey(Common.BorderSide.LEFT)) {
			result.setLeftBorderColor(this.borderColors.get(Common.BorderSide.LEFT).index());
		}
		if (this.borderColors.containsKey(Common.BorderSide.RIGHT)) {
			result.setRightBorderColor(this.borderColors.get(Common.BorderSide.RIGHT).index());
		}
		if (this.borderColors.containsKey(Common.BorderSide.TOP)) {
			result.setTopBorderColor(this.borderColors.get(Common.BorderSide.TOP).index());
		}

		// set cell border
		if (this.borderTypes.containsKey(Common.BorderSide.BOTTOM)) {
			result.setBorderBottom(this.borderTypes.get(Common.BorderSide.BOTTOM).getValue());
		}
		if (this.borderTypes.containsKey(Common.BorderSide.LEFT)) {
			result.setBorderLeft(this.borderTypes.get(Common.BorderSide.LEFT).getValue());
		}
		if (this.borderTypes.containsKey(Common.BorderSide.RIGHT)) {
			result.setBorderRight(this.borderTypes.get(Common.BorderSide.RIGHT).getValue());
		}
		if (this.borderTypes.containsKey(Common.BorderSide.TOP)) {
			result.setBorderTop(this.borderTypes.get(Common.BorderSide.TOP).getValue());
		}

		// set cell font
		if (this.customFont) {
			// The font is registered in the workbook even when only defaults would be applied to
			// it.
			HSSFFont font = wb.createFont();

			// set font color
			if (this.fontColor != null) {
				font.setColor(this.fontColor.index());
			}

			// Apply font size
			if (this.fontSize > 0) {
				font.setFontHeightInPoints(this.fontSize);
			}

			// apply name of the font
			if (this.fontName != null && !"".equals(this.fontName)) {
				font.setFontName(this.fontName);
			}

			// apply text mark up
			if (this.isBold) {
				font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
			}
			if (this.isItalic) {
				font.setItalic(true);
			}
			if (this.isUnderlined) {
				font.setUnderline(HSSFFont.U_SINGLE);
			}
			if (this.isStrikeOut) {
				font.setStrikeout(true);
			}
			result.setFont(font);
		}

		// set cell text alignment settings
		if (this.hAlign != null) {
			result.setAlignment(this.hAlign.hAlign());
		}
		if (this.vAlign != null) {
			result.setVerticalAlignment(this.vAlign.vAlign());
		}

		// set background color
		if (backGroundColor != null) {
			// POI paints a solid fill with the foreground colour, so the pattern must be set for
			// the colour to show.
			result.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
			result.setFillForegroundColor(this.backGroundColor.index());
		}

		// set data format
		if(this.dataFormat != null){
			// getFormat returns the index of this format string in the workbook, adding the string
			// first if it is new.
			result.setDataFormat(wb.createDataFormat().getFormat(this.dataFormat));
		}
		return result;
	}

	public void setDataFormat(String key){
		this.dataFormat = key;
	}
	
	@Override
	public void setTextDecoration(boolean isBold, boolean isItalic, boolean isUnderlined, boolean isStrikeOut) {
		// Any call enables the custom font, even when all four flags are false.
		this.customFont = true;
		this.isBold = isBold;
		this.isItalic = isItalic;
		this.isUnderlined = isUnderlined;
		this.isStrikeOut = isStrikeOut;
	}

	@Override
	public void setFontStyle(String name, short size, Color color) {
		// Also enables the custom font. A size of 0, or a null or empty name, leaves that property
		// unset in the output.
		this.customFont = true;
		this.fontName = name;
		this.fontSize = size;
		this.fontColor = color;
	}

	/**
	 * @return the hAlign
	 */
	public HorizontalAlignment getHAlign() {
		return hAlign;
	}

	/**
	 * @param hAlign
	 *            the hAlign to set
	 */
	public void setHAlign(HorizontalAlignment hAlign) {
		this.hAlign = hAlign;
	}

	/**
	 * @return the vAlign
	 */
	public VerticalAlignment getVAlign() {
		return vAlign;
	}

	/**
	 * @param vAlign
	 *            the vAlign to set
	 */
	public void setVAlign(VerticalAlignment vAlign) {
		this.vAlign = vAlign;
	}

	/**
	 * @return the backGroundColor
	 */
	public Color getBackGroundColor() {
		return backGroundColor;
	}

	/**
	 * @param backGroundColor
	 *            the backGroundColor to set
	 */
	public void setBackGroundColor(Color backGroundColor) {
		this.backGroundColor = backGroundColor;
	}

}
