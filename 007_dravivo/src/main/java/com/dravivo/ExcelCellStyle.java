/*
 * Collects cell formatting choices (borders per side, font, alignment, background and number
 * format) and turns them into an HSSFCellStyle for a given workbook. The setters only record
 * values; nothing touches a workbook until createHssfStyle runs. Each call to createHssfStyle
 * creates a new style, and a new font when one is set, in the workbook it receives.
 */
package com.dravivo;

import com.dravivo.modules.exportmanager.interfaces.Common;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCellStyle;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ExcelCellStyle implements IExcelCellStyle {

    /**
     * Keyed only by the four real sides; ALL is expanded on write and never stored.
     */
    private Map<Common.BorderSide, Color> borderColors = new HashMap<Common.BorderSide, Color>();
	private Map<Common.BorderSide, BorderTypes> borderTypes = new HashMap<Common.BorderSide, BorderTypes>();
	/**
	 * Set by setTextDecoration or setFontStyle; without it no font is created.
	 */
	private boolean hasFont;
	private boolean bold;
	private boolean underline;
	private boolean strikeout;
	private boolean italic;
	private String fontName;
	private short fontHeight;
	private Color fontColor;
	private Color backGroundColor;
	private HorizontalAlignment horizontalAlignment;
	private VerticalAlignment verticalAlignment;
	private String  dataFormat;

    /**
     * ALL writes the same type to all four sides. A later single-side call overrides it, so ALL
     * with X followed by TOP with Y gives Y on top and X on the other three sides.
     */
    public void setBorderStyle(Common.BorderSide borderSide, BorderTypes borderType) {
		if (borderSide == Common.BorderSide.ALL) {
			borderTypes.put(Common.BorderSide.BOTTOM, borderType);
			borderTypes.put(Common.BorderSide.LEFT, borderType);
			borderTypes.put(Common.BorderSide.RIGHT, borderType);
			borderTypes.put(Common.BorderSide.TOP, borderType);
		} else {
			borderTypes.put(borderSide, borderType);
		}
	}

    /**
     * ALL expands the same way as in setBorderStyle, and later per-side calls override it.
     */
    public void setBorderColor(Common.BorderSide borderSide, Color color) {
		if (borderSide == Common.BorderSide.ALL) {
			borderColors.put(Common.BorderSide.BOTTOM, color);
			borderColors.put(Common.BorderSide.LEFT, color);
			borderColors.put(Common.BorderSide.RIGHT, color);
			borderColors.put(Common.BorderSide.TOP, color);
		} else {
			borderColors.put(borderSide, color);
		}
	}

	@SuppressWarnings("deprecation")
    public HSSFCellStyle createHssfStyle(HSSFWorkbook workbook) {
		HSSFCellStyle style = workbook.createCellStyle();

        // Sides with no recorded color or type keep the workbook defaults for a new style.
        if (borderColors.containsKey(Common.BorderSide.BOTTOM))
            style.setBottomBorderColor(borderColors.get(Common.BorderSide.BOTTOM).index());
        if (borderColors.containsKey(Common.BorderSide.LEFT))
            style.setLeftBorderColor(borderColors.get(Common.BorderSide.LEFT).index());
        if (borderColors.containsKey(Common.BorderSide.RIGHT))
            style.setRightBorderColor(borderColors.get(Common.BorderSide.RIGHT).index());
        if (borderColors.containsKey(Common.BorderSide.TOP))
            style.setTopBorderColor(borderColors.get(Common.BorderSide.TOP).index());
        
        if (borderTypes.containsKey(Common.BorderSide.BOTTOM))
            style.setBorderBottom(borderTypes.get(Common.BorderSide.BOTTOM).getValue());
        if (borderTypes.containsKey(Common.BorderSide.LEFT))
            style.setBorderLeft(borderTypes.get(Common.BorderSide.LEFT).getValue());
        if (borderTypes.containsKey(Common.BorderSide.RIGHT))
            style.setBorderRight(borderTypes.get(Common.BorderSide.RIGHT).getValue());
        if (borderTypes.containsKey(Common.BorderSide.TOP))
            style.setBorderTop(borderTypes.get(Common.BorderSide.TOP).getValue());

		// A font is created even when only decorations were set. Name, height and color are
		// applied only if given: a name that is not empty, a height above 0 and a color that is
		// not null.
		if (hasFont) {
			HSSFFont font = workbook.createFont();
            if (fontColor != null)
                font.setColor(fontColor.index());
            if (fontHeight > 0)
                font.setFontHeightInPoints(fontHeight);
            if (fontName != null && !"".equals(fontName))
                font.setFontName(fontName);
            
			if (bold) {
				font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
			}
			if (italic)
				font.setItalic(true);
			if (underline)
				font.setUnderline(HSSFFont.U_SINGLE);
			if (strikeout)
				font.setStrikeout(true);
			
			style.setFont(font);
		}
        
        if (horizontalAlignment != null)
            style.setAlignment(horizontalAlignment.hAlign());
        if (verticalAlignment != null)
            style.setVerticalAlignment(verticalAlignment.vAlign());
        
        // A background color needs a solid fill pattern; the color is set as the fill foreground.
        if (backGroundColor != null) {
            style.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
            style.setFillForegroundColor(backGroundColor.index());
        }

        // The format string is looked up in, or added to, the workbook's data-format table, and
        // its index is stored on the style.
        if (dataFormat != null) {
            HSSFDataFormat format = workbook.createDataFormat();
            style.setDataFormat(format.getFormat(dataFormat));
        }

        return style;
	}


    public void setDataFormat(String dataFormat) {
        this.dataFormat = dataFormat;
    }


    /**
     * Replaces all four decoration flags at once and leaves any font name, height and color
     * already set.
     */
    public void setTextDecoration(boolean bold, boolean italic, boolean underline, boolean strikeout) {
		this.hasFont = true;
		this.bold = bold;
		this.italic = italic;
		this.underline = underline;
		this.strikeout = strikeout;
	}


    /**
     * Replaces name, height and color together; passing 0 or null leaves that attribute unset when
     * the style is created.
     */
    public void setFontStyle(String fontName, short fontHeight, Color fontColor) {
		this.hasFont = true;
        this.fontName = fontName;
		this.fontHeight = fontHeight;
		this.fontColor = fontColor;		
	}

    public HorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }


    public void setHAlign(HorizontalAlignment halign) {
        this.horizontalAlignment = halign;
    }


    public VerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }


    public void setVAlign(VerticalAlignment valign) {
        this.verticalAlignment = valign;
    }


    public Color getBackGroundColor() {
        return backGroundColor;
    }


    public void setBackGroundColor(Color backGroundColor) {
        this.backGroundColor = backGroundColor;
    }


}
