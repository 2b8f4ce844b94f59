/*
 * Describes the type of a value as a kind, an optional object type name and a list flag. It is
 * built from a type string, from an entity attribute's metadata, or directly from those three
 * parts. Type strings lose their surrounding brackets and are then matched without regard to case,
 * and enumeration types also collect their value identifiers. getTypeOfValue infers a type from a
 * runtime value, and checkTypeForValue compares that with this type through equals.
 * parseValueFromString turns text into a Java value for the kind, and static helpers parse ISO
 * 8601 dates and format dates in another zone.
 */
package com.dravivo.core.util;

import com.google.common.collect.Lists;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

public class DataType implements IDataType
{
	public static final String YYYY_MM_DD_T_HH_MM_SS_SSS = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	public static final String YYYY_MM_DD_T_HH_MM_SS_SSS_Z = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	public static final String YYYY_MM_DD = "yyyy-MM-dd";
	public static final String YYYY_MM_DD_HH_MM = "yyyy-MM-dd HH:mm";
	public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

	private DataTypeEnum type;
	private String objectType;
	private boolean isList;
	/**
	 * Raw type string as given. Only the type-string constructor sets it, so it stays null for the
	 * other two constructors.
	 */
	private String dslType;
	/**
	 * Identifiers of the enumeration's values, filled only for enumeration types. Neither this
	 * list nor the enumeration is used by equals or hashCode.
	 */
	private final List<String> enumIds = Lists.newArrayList();
	private IMetaEnumeration enumeration;

	/**
	 * objectType and isList are reset before parsing because parseTypeString only sets them for
	 * object types or bracketed strings.
	 */
	public DataType(LocalComponent component, String dslType)
	{
		this.dslType = dslType;
		this.objectType = null;
		this.isList = false;
		parseTypeString(component, dslType);
	}

	/**
	 * Leaves dslType and enumeration null and enumIds empty. getTypeOfValue builds its results
	 * through this constructor.
	 */
	public DataType(DataTypeEnum type, String objectType, boolean isList)
	{
		this.type = type;
		this.objectType = objectType;
		this.isList = isList;
	}

	/**
	 * Takes the kind from the attribute's metadata primitive. isList stays false and dslType stays
	 * null. A primitive kind missing from the switch leaves type null.
	 */
	public DataType(LocalComponent component, String entityName, String attributeName)
	{
		IMetaObject metaObject = component.core().getMetaObject(entityName);
		IMetaPrimitive primitive = metaObject.getMetaPrimitive(attributeName);
		IMetaPrimitive.PrimitiveType primitiveType = primitive.getType();
		switch (primitiveType) {
			case AutoNumber:
				this.type = DataTypeEnum.AutoNumber;
				break;
			case Binary:
				this.type = DataTypeEnum.Binary;
				break;
			case Boolean:
				this.type = DataTypeEnum.Boolean;
				break;
			case Currency:
				this.type = DataTypeEnum.Currency;
				break;
			case DateTime:
				this.type = DataTypeEnum.Datetime;
				break;
			case Enum:
				// Enum is the only case that also fills enumeration and enumIds, from the
				// primitive's own enum values.
				parseEnumType(primitive);
				break;
			case Float:
				this.type = DataTypeEnum.Float;
				break;
			case HashString:
				this.type = DataTypeEnum.HashString;
				break;
			case Integer:
				this.type = DataTypeEnum.Integer;
				break;
			case Long:
				this.type = DataTypeEnum.Long;
				break;
			case String:
				this.type = DataTypeEnum.String;
		}
	}

	private void parseEnumType(IMetaPrimitive primitive) {
		type = DataTypeEnum.Enumeration;
		enumeration = primitive.getEnumeration();
		for (IMetaEnumValue enumValue : primitive.getEnumValues()) {
			enumIds.add(enumValue.getIdentifier());
		}
	}

	private void parseTypeString(LocalComponent component, String typeString)
	{
		// "[Long]" becomes a list of Long. Only the outer brackets are removed, so "[]" leaves an
		// empty string that ends up as Unknown.
		if (typeString.startsWith("[") && typeString.endsWith("]")) {
			isList = true;
			typeString = typeString.substring(1, typeString.length() - 1);
		}

		// Integer is read as Long
		if ("Integer".equals(typeString)) {
			// Only the exact spelling "Integer" is rewritten. "integer" in lower case reaches
			// setDataTypeEnum unchanged and becomes Integer.
			typeString = "Long";
		}

		setDataTypeEnum(component, typeString);
	}

	private void setDataTypeEnum(LocalComponent component, String typeString)
	{
		// This test runs before the dot test, so "#Module.Colors" is an enumeration named
		// "Module.Colors" after the first character is dropped. The enumeration's value keys
		// become enumIds.
		if (typeString.startsWith("#") || "enum".equals(typeString.toLowerCase())) {
			type = DataTypeEnum.Enumeration;
			enumeration = component.schemeManager().getEnumeration(typeString.substring(1));
			for (String key : enumeration.getEnumValues().keySet()) {
				enumIds.add(key);
			}
		} else if (typeString.contains(".")) {
			// Any other string with a dot, such as "Module.Entity", is taken as an object type
			// name. The name is kept as written.
			type = DataTypeEnum.Object;
			objectType = typeString;
		} else if ("integer".equals(typeString.toLowerCase())) {
			type = DataTypeEnum.Integer;
		} else if ("long".equals(typeString.toLowerCase())) {
			type = DataTypeEnum.Long;
		} else if ("boolean".equals(typeString.toLowerCase())) {
			type = DataTypeEnum.Boolean;
		} else if ("float".equals(typeString.toLowerCase())) {
			type = DataTypeEnum.Float;
		} else if ("currency".equals(typeString.toLowerCase())) {
			type = DataTypeEnum.Currency;
		} else if ("datetime".equals(typeString.toLowerCase())) {
			type = DataTypeEnum.Datetime;
		} else if ("string".equals(typeString.toLowerCase())) {
			type = DataTypeEnum.String;
		} else if ("hashstring".equals(typeString.toLowerCase())) {
			type = DataTypeEnum.HashString;
		} else if ("autonumber".equals(typeString.toLowerCase())) {
			type = DataTypeEnum.AutoNumber;
		} else if ("binary".equals(typeString.toLowerCase())) {
			type = DataTypeEnum.Binary;
		} else if ("nothing".equals(typeString.toLowerCase())) {
			type = DataTypeEnum.Nothing;
		} else if ("void".equals(typeString.toLowerCase())) {
			type = DataTypeEnum.Nothing;
		} else {
			type = DataTypeEnum.Unknown;
		}
	}

	@Override
	public DataTypeEnum getType()
	{
		return type;
	}

	@Override
	public String getObjectType()
	{
		return objectType;
	}

	/**
	 * getTypeOfValue only yields Boolean, Datetime, Integer, Long, Float, String, Object or
	 * Unknown. A Currency, Enumeration, Binary, HashString, AutoNumber or Nothing type therefore
	 * never matches any value here.
	 */
	@Override
	public boolean checkTypeForValue(Object obj)
	{
		return this.equals(getTypeOfValue(obj));
	}

	@Override
	public boolean isList()
	{
		return isList;
	}

	@Override
	public boolean isDravivoObject()
	{
		return getType() == DataTypeEnum.Object;
	}

	@Override
	public boolean isNothing()
	{
		return getType() == DataTypeEnum.Nothing;
	}

	@Override
	public IDataType getTypeOfValue(Object obj)
	{
		boolean isList = false;
		String objType = null;
		DataTypeEnum type;

		// Only the first element of a list decides the kind. An empty list keeps the list itself
		// in firstObj, so it falls through to Unknown and yields "List of Unknown". A null value
		// gives a non-list Unknown.
		Object firstObj = obj;
		if (firstObj instanceof List) {
			isList = true;
			List lobj = (List) firstObj;
			if (lobj.size() > 0) {
				firstObj = lobj.get(0);
			}
		}

		if (firstObj instanceof Boolean) {
			type = DataTypeEnum.Boolean;
		} else if (firstObj instanceof Date) {
			type = DataTypeEnum.Datetime;
		} else if (firstObj instanceof Integer) {
			type = DataTypeEnum.Integer;
		} else if (firstObj instanceof Long) {
			type = DataTypeEnum.Long;
		} else if (firstObj instanceof Double) {
			type = DataTypeEnum.Float;
		} else if (firstObj instanceof String) {
			type = DataTypeEnum.String;
		} else if (firstObj instanceof IDravivoObject) {
			type = DataTypeEnum.Object;
			// The object type name comes from the object itself, so two objects are only equal
			// types if these names match exactly.
			objType = ((IDravivoObject) firstObj).getType();
		} else {
			type = DataTypeEnum.Unknown;
		}

		return new DataType(type, objType, isList);
	}

	@Override
	public Object parseValueFromString(String value)
	{
		Object ret = null;

		// Kinds missing from the switch, which are Unknown, Nothing and AutoNumber, return null
		// like Object does. Integer and Long throw NumberFormatException on text that is not a
		// number.
		switch (type) {
			case Object:
				// do nothing
				break;
			case Binary:
				ret = parseBinary(value);
				break;
			case Integer:
				ret = Integer.parseInt(value);
				break;
			case Long:
				ret = Long.parseLong(value);
				break;
			case Boolean:
				if (value != null && value.equalsIgnoreCase("true")) {
					ret = true;
				} else if (value != null && value.equalsIgnoreCase("false")) {
					ret = false;
				} else {
					throw new IllegalArgumentException("boolean value should be true or false");
				}
				break;
			case Currency:
			case Float:
				// Currency is parsed as a double, the same as Float.
				ret = Double.parseDouble(value);
				break;
			case String:
			case HashString:
				ret = value;
				break;
			case Datetime:
				ret = parseDate(value);
				break;
			case Enumeration:
				// Enumeration text is returned without checking it against enumIds.
				ret = value;
				break;
		}

		return ret;
	}

	private InputStream parseBinary(String value)
	{
		// The text is Base64-decoded in full and returned as an in-memory stream of the decoded
		// bytes.
		byte[] bytes = Base64.decodeBase64(value.getBytes());
		InputStream result = new ByteArrayInputStream(bytes);
		return result;
	}

	/**
	 * Parse a date string in ISO8601 format to a Date in the UTC timezone
	 */
	public static Date parseDate(String dateString)
	{
		return parseDate(dateString, TimeZoneUtil.getUTCTimeZone());
	}

	/**
	 * Parse a date string in ISO8601 format to a Date in the timezone provided
	 * 
	 * The timezone is only used if the date string does not already contain the timezone information.
	 */
	public static Date parseDate(String dateString, TimeZone timeZone)
	{
		Date result = null;
		// Null or empty input returns null without logging. Parse failures are logged at debug
		// level and also return null, so callers must check for null.
		if (StringUtils.isNotEmpty(dateString)) {
			try {
				result = ISODateTimeFormat.dateTimeParser().withZone(DateTimeZone.forTimeZone(timeZone))
						.parseDateTime(dateString).toDate();
			} catch (UnsupportedOperationException | IllegalArgumentException e) {
				if (MxRuntimeImpl.getInstance().getLogger("Core").isDebugEnabled()) {
					MxRuntimeImpl.getInstance().getLogger("Core").debug("Could not parse date from [" + dateString + "]");
				}
			}
		}
		return result;
	}

	/**
	 * This method can be used to convert a Date into a different textual representation in a different time zone.
	 */
	public static String convertDate(Date date, String format, String timezone)
	{
		// A new SimpleDateFormat is made on each call because that class is not thread-safe. An
		// unrecognised zone ID makes TimeZone.getTimeZone fall back to GMT.
		DateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(TimeZone.getTimeZone(timezone));
		return sdf.format(date);
	}

	@Override
	public String getDSLType()
	{
		return dslType;
	}

	@Override
	public int hashCode()
	{
		// Hashes the same three fields that equals compares, so enumeration and dslType do not
		// affect it. 1231 and 1237 are the values Boolean.hashCode uses.
		final int prime = 31;
		int result = 1;
		result = prime * result + (isList ? 1231 : 1237);
		result = prime * result + ((objectType == null) ? 0 : objectType.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof DataType))
			return false;
		DataType other = (DataType) obj;
		if (isList != other.isList)
			return false;
		if (objectType == null) {
			if (other.objectType != null)
				return false;
		} else if (!objectType.equals(other.objectType))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}

	@Override
	public IMetaEnumeration getEnumeration()
	{
		return enumeration;
	}

	@Override
	public String toString() {
		// A list of Long prints as "List of Long". An object type prints its type name instead of
		// the kind.
		StringBuilder sb = new StringBuilder();
		if (isList) {
			sb.append("List of ");
		}
		if (isDravivoObject()) {
			sb.append(objectType);
		} else {
			sb.append(type);
		}

		return sb.toString();
	}

}
