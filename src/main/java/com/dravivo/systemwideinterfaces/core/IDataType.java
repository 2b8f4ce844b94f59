package com.dravivo.systemwideinterfaces.core;

import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;

/**
 * The type of a value in a microflow or expression: a primitive, an enumeration, an object of an
 * entity, or a list of objects.
 */
public interface IDataType {

	/**
	 * The kinds of data type.
	 */
	public static enum DataTypeEnum {
		Boolean,
		Integer,
		Long,
		Float,
		Decimal,
		Currency,
		Datetime,
		String,
		HashString,
		AutoNumber,
		Binary,
		Enumeration,
		Object,
		Nothing,
		Unknown
	}

	/**
	 * @return the kind of this data type
	 */
	public DataTypeEnum getType();

	/**
	 * @return the entity name when this is an object or list type, otherwise null
	 */
	public String getObjectType();

	/**
	 * @return whether the given value fits this data type
	 */
	public boolean checkTypeForValue(Object value);

	/**
	 * @return whether this is a list type
	 */
	public boolean isList();

	/**
	 * @return whether this is an object type
	 */
	public boolean isDravivoObject();

	/**
	 * @return whether this is the Nothing type
	 */
	public boolean isNothing();

	/**
	 * @return the data type of the given value
	 */
	public IDataType getTypeOfValue(Object value);

	/**
	 * @return the value of this data type that the given string represents
	 */
	public Object parseValueFromString(String value);

	/**
	 * @return the type as written in the model (e.g. "Long", "[Module.Entity]")
	 */
	public String getDSLType();

	/**
	 * @return the enumeration when this is an enumeration type, otherwise null
	 */
	public IMetaEnumeration getEnumeration();
}
