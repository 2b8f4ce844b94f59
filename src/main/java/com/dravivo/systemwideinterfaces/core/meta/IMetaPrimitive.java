package com.dravivo.systemwideinterfaces.core.meta;

import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Collection;
import java.util.UUID;

/**
 * Meta information on an attribute of a meta object.
 */
public interface IMetaPrimitive {

	/**
	 * The types an attribute can have.
	 */
	public static enum PrimitiveType {
		AutoNumber,
		Binary,
		Boolean,
		Currency,
		DateTime,
		Decimal,
		Enum,
		Float,
		HashString,
		Integer,
		Long,
		String;

		/**
		 * The value in this type's Java form (Long, Integer, Double, BigDecimal, Boolean, Date,
		 * String); numbers and their text forms are converted, null stays null.
		 */
		public Object valueOf(Object value) {
			if (value == null)
				return null;
			switch (this) {
				case AutoNumber:
				case Long:
					return value instanceof Number ? ((Number) value).longValue() : java.lang.Long.valueOf(value.toString().trim());
				case Integer:
					return value instanceof Number ? ((Number) value).intValue() : java.lang.Integer.valueOf(value.toString().trim());
				case Float:
				case Currency:
					return value instanceof Number ? ((Number) value).doubleValue() : java.lang.Double.valueOf(value.toString().trim());
				case Decimal:
					return value instanceof java.math.BigDecimal ? value : new java.math.BigDecimal(value.toString().trim());
				case Boolean:
					return value instanceof java.lang.Boolean ? value : java.lang.Boolean.valueOf(value.toString().trim());
				case DateTime:
					if (value instanceof java.util.Date)
						return value;
					return new java.util.Date(value instanceof Number ? ((Number) value).longValue() : java.lang.Long.parseLong(value.toString().trim()));
				case Binary:
					return value;
				default:
					return value.toString();
			}
		}
	}

	/**
	 * @return the name of this attribute
	 */
	public String getName();

	/**
	 * @return the type of this attribute
	 */
	public PrimitiveType getType();

	/**
	 * @return the meta object this attribute belongs to
	 */
	public IMetaObject getParent();

	/**
	 * @return the default value of this attribute, as a string
	 */
	public String getDefaultValue();

	/**
	 * @return the maximum length of this attribute (for strings)
	 */
	public int getLength();

	/**
	 * @return whether this attribute is virtual (its value is computed by a microflow)
	 */
	public boolean isVirtual();

	/**
	 * @return the name of the microflow that computes this virtual attribute
	 */
	public String getVirtualActionName();

	/**
	 * @return whether date values of this attribute are shown in the user's time zone
	 */
	public boolean shouldLocalizeDate();

	/**
	 * @return the enumeration of this attribute when it is of type Enum
	 */
	public IMetaEnumeration getEnumeration();

	/**
	 * @return the values of the enumeration of this attribute when it is of type Enum
	 */
	public Collection<IMetaEnumValue> getEnumValues();

	/**
	 * @return whether the given context may read the meta data of this attribute
	 */
	public boolean hasMetaDataAccess(IContext context);

	/**
	 * @return whether this attribute holds numbers
	 */
	public boolean isNumeric();

	/**
	 * @return whether this attribute holds decimal numbers (Float, Currency or Decimal)
	 */
	public boolean isDecimal();

	/**
	 * @return the model guid of this attribute
	 */
	public UUID getModelGUID();
}
