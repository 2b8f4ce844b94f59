/*
 * Describes the value type of one report column by its PrimitiveType. Depending on the
 * constructor, it also holds the metadata primitive it came from, the enum definition of an enum
 * column, or a DateTimeFormat override for a date-time column. Fields that the chosen constructor
 * does not set stay null. There are no setters, so a type is fixed once built.
 */
package com.dravivo.webui.reporting;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType;

import java.math.BigDecimal;
import java.util.Date;

public class ColumnType
{
	private IMetaPrimitive metaPrimitive;
	private PrimitiveType primitiveType;
	private EnumType enumType;
	private DateTimeFormat dateTimeFormat;

	public ColumnType(IMetaPrimitive metaPrimitive)
	{
		this.metaPrimitive = metaPrimitive;
		this.primitiveType = metaPrimitive.getType();
	}

	public ColumnType(PrimitiveType primitiveType)
	{
		this.primitiveType = primitiveType;
	}

	public ColumnType(EnumType enumType)
	{
		this.enumType = enumType;
		this.primitiveType = PrimitiveType.Enum;
	}
	
	public ColumnType(DateTimeFormat dateTimeFormat)
	{
		this.dateTimeFormat = dateTimeFormat;
		this.primitiveType = PrimitiveType.DateTime;
	}
	
	/**
	 * Maps a Java class to a PrimitiveType. Short and Byte become Integer. Through
	 * isAssignableFrom, any Date subclass such as java.sql.Timestamp counts as DateTime. A class
	 * not listed, such as Double, leaves primitiveType null.
	 */
	public ColumnType(Class<?> type)
	{
		if (String.class.equals(type)) {
			this.primitiveType = PrimitiveType.String;
		} else if (Boolean.class.equals(type)) {
			this.primitiveType = PrimitiveType.Boolean;
		} else if (Date.class.isAssignableFrom(type)) {
			this.primitiveType = PrimitiveType.DateTime;
		} else if (Integer.class.equals(type) || Short.class.equals(type) || Byte.class.equals(type)) {
			this.primitiveType = PrimitiveType.Integer;
		} else if (Long.class.equals(type)) {
			this.primitiveType = PrimitiveType.Long;
		} else if (BigDecimal.class.equals(type)) {
			this.primitiveType = PrimitiveType.Decimal;
		}
	}

	public IMetaPrimitive getMetaPrimitive()
	{
		return metaPrimitive;
	}

	public PrimitiveType getPrimitiveType()
	{
		return primitiveType;
	}

	public EnumType getEnumType()
	{
		return enumType;
	}

	public DateTimeFormat getColumnFormat(){
		return dateTimeFormat;
	}
}
