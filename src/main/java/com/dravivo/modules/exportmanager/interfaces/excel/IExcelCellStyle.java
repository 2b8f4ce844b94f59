package com.dravivo.modules.exportmanager.interfaces.excel;

import com.dravivo.modules.exportmanager.interfaces.Common;

/**
 * Style of an Excel cell, column or grid. The enum values carry the HSSF codes the exporter hands to
 * the POI cell style and font.
 */
public interface IExcelCellStyle
{
	/**
	 * Colours of the default HSSF palette; index() is the palette index.
	 */
	public enum Color
	{
		BLACK(8), WHITE(9), RED(10), BRIGHT_GREEN(11), BLUE(12), YELLOW(13), PINK(14), TURQUOISE(15),
		DARK_RED(16), GREEN(17), DARK_BLUE(18), DARK_YELLOW(19), VIOLET(20), TEAL(21), GREY_25_PERCENT(22),
		GREY_50_PERCENT(23), LIGHT_BLUE(48), LIGHT_GREEN(42), LIGHT_YELLOW(43), ORANGE(53), GREY_40_PERCENT(55),
		GREY_80_PERCENT(63), AUTOMATIC(64);

		private final short index;

		private Color(int index)
		{
			this.index = (short) index;
		}

		public short index()
		{
			return index;
		}
	}

	/**
	 * Border line styles; getValue() is the HSSF border code.
	 */
	public enum BorderTypes
	{
		NONE(0), THIN(1), MEDIUM(2), DASHED(3), DOTTED(4), THICK(5), DOUBLE(6), HAIR(7);

		private final short value;

		private BorderTypes(int value)
		{
			this.value = (short) value;
		}

		public short getValue()
		{
			return value;
		}
	}

	/**
	 * Horizontal text alignment; hAlign() is the HSSF alignment code.
	 */
	public enum HorizontalAlignment
	{
		GENERAL(0), LEFT(1), CENTER(2), RIGHT(3), FILL(4), JUSTIFY(5);

		private final short code;

		private HorizontalAlignment(int code)
		{
			this.code = (short) code;
		}

		public short hAlign()
		{
			return code;
		}
	}

	/**
	 * Vertical text alignment; vAlign() is the HSSF alignment code.
	 */
	public enum VerticalAlignment
	{
		TOP(0), CENTER(1), BOTTOM(2), JUSTIFY(3);

		private final short code;

		private VerticalAlignment(int code)
		{
			this.code = (short) code;
		}

		public short vAlign()
		{
			return code;
		}
	}

	/**
	 * ALL sets the four sides at once.
	 */
	public void setBorderStyle(Common.BorderSide side, BorderTypes style);

	public void setBorderColor(Common.BorderSide side, Color color);

	public void setTextDecoration(boolean isBold, boolean isItalic, boolean isUnderlined, boolean isStrikeOut);

	public void setFontStyle(String name, short size, Color color);
}
