/*
 * Describes the type of a value: a primitive kind, the entity type name when the kind is Object, a
 * list flag and, for enumerations, the allowed identifiers. It is built from a type string such as
 * [Module.Entity] or #Module.Enum, from an entity attribute's metadata, or directly from its
 * parts. getTypeOfValue derives such a description from a runtime value so that checkTypeForValue
 * can compare the two with equals. parseValueFromString turns text into a Java value of the kind.
 * Static helpers parse ISO 8601 dates and format dates in a named zone.
 */
package com.dravivo.core.util;

import com.google.common.collect.Lists;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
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
	/**
	 * Left null when the attribute-metadata constructor meets a primitive type its switch does not
	 * map.
	 */
	private DataTypeEnum type;
	private String objectType;
	private boolean isList;
	/**
	 * Set only by the type-string constructor; null otherwise.
	 */
	private String dslType;
	private IMetaEnumeration enumeration;
	/**
	 * Filled only for enumerations, and read by parseValueFromString to accept or reject a value.
	 */
	private final List<String> enumIds = Lists.newArrayList();
	public static final String YYYY_MM_DD_T_HH_MM_SS_SSS = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    /**
     * The Z here is quoted, so it prints as a literal letter and does not reflect the formatter's
     * zone.
     */
    public static final String YYYY_MM_DD_T_HH_MM_SS_SSS_Z = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final String YYYY_MM_DD = "yyyy-MM-dd";
    public static final String YYYY_MM_DD_HH_MM = "yyyy-MM-dd HH:mm";
    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

	public DataType(LocalComponent currentLogNode, String typeString)
	{
		this.dslType = typeString;
		objectType = null;
		isList = false;
		parseTypeString(currentLogNode,typeString);
	}

	public DataType(DataTypeEnum type, String objectType, boolean isList)
	{
		this.type = type;
		this.objectType = objectType;
		this.isList = isList;
	}

	public DataType(LocalComponent currentLogNode, String entityName,
			String attributeName)
	{
		// Each primitive type maps to the kind of the same name, so an Integer attribute stays
		// Integer, whereas the string constructor turns Integer into Long.
		IMetaPrimitive metaPrimitive = currentLogNode.core().getMetaObject(entityName).getMetaPrimitive(attributeName);
		IMetaPrimitive.PrimitiveType primitiveType = metaPrimitive.getType();
		switch (primitiveType)
		{
		case AutoNumber:
			type = DataTypeEnum.AutoNumber;
			break;
		case Binary:
			type = DataTypeEnum.Binary;
			break;
		case Boolean:
			type = DataTypeEnum.Boolean;
			break;
		case Currency:
			type = DataTypeEnum.Currency;
			break;
		case DateTime:
			type = DataTypeEnum.Datetime;
			break;
		case Enum:
			parseEnumType(metaPrimitive);
			break;
		case Float:
			type = DataTypeEnum.Float;
			break;
		case Decimal:
			type = DataTypeEnum.Decimal;
			break;
		case HashString:
			type = DataTypeEnum.HashString;
			break;
		case Integer:
			type = DataTypeEnum.Integer;
			break;
		case Long:
			type = DataTypeEnum.Long;
			break;
		case String:
			type = DataTypeEnum.String;
			break;
		default:
			break;
		}
	}

	/**
	 * Text without an offset is read as UTC.
	 */
	public static Date parseDate(String value) {
        return parseDate(value, TimeZoneUtil.getUTCTimeZone());
    }

	/**
	 * Accepts any ISO 8601 date or date-time; the zone is used only when the text carries no
	 * offset of its own. Null or empty input gives null, and so does text that cannot be parsed.
	 */
	public static Date parseDate(String value, TimeZone timeZone) {
		Date result = null;
        if(StringUtils.isNotEmpty(value)) {
        	try {
				result = ISODateTimeFormat.dateTimeParser().withZone(DateTimeZone.forTimeZone(timeZone)).parseDateTime(value).toDate();
			} catch (UnsupportedOperationException | IllegalArgumentException e) {
				// A failure is only logged at debug level, and the method returns null instead of
				// throwing.
				if(MxRuntimeImpl.getInstance().getLogger("Core").isDebugEnabled()) {
					MxRuntimeImpl.getInstance().getLogger("Core").debug("Could not parse date from ["+ value +"]");
				}
			}
        }
        return result;
    }

    public static String convertDate(Date date, String sourceFormat, String targetTimeZone)
    {
        // sourceFormat is the pattern used for output. The date is printed in the target zone, and
        // an unknown zone ID falls back to GMT. A new SimpleDateFormat is made on each call, so
        // its mutable state is never shared.
        DateFormat asd = new SimpleDateFormat(sourceFormat);
        asd.setTimeZone(TimeZone.getTimeZone(targetTimeZone));
        return asd.format(date);
    }
	
	private void parseEnumType(IMetaPrimitive metaPrimitive)
	{
		type = DataTypeEnum.Enumeration;
		enumeration = metaPrimitive.getEnumeration();
		for (IMetaEnumValue value : metaPrimitive.getEnumValues()) {
			enumIds.add(value.getIdentifier());
		}
	}

	private void parseTypeString(LocalComponent currentLogNode, String typeString)
	{
		// [Module.Order] sets isList and leaves Module.Order; text with only one bracket is kept
		// whole.
		if(typeString.startsWith("[") && typeString.endsWith("]"))
		{
			isList = true;
			typeString = typeString.substring(1,typeString.length() - 1);
		}

		// The match is case-sensitive: Integer becomes Long, while integer passes through
		// unchanged and becomes Integer below.
		if("Integer".equals(typeString)) {
			typeString = "Long";
		}
		
		setDataTypeEnum(currentLogNode,typeString);
	}

	private void setDataTypeEnum(LocalComponent currentLogNode, String atomicTypeString)
	{
		// Checked before the dot test, so #Module.Colors is an enumeration named Module.Colors,
		// looked up without the hash.
		if(atomicTypeString.startsWith("#"))
		{
			type = DataTypeEnum.Enumeration;
			enumeration = currentLogNode.schemeManager().getEnumeration(atomicTypeString.substring(1));
			for (String enumId : enumeration.getEnumValues().keySet()) {
				enumIds.add(enumId);
			}
		}
		else if(atomicTypeString.contains("."))
		{
			type = DataTypeEnum.Object;
			objectType = atomicTypeString;
		}
		else if("integer".equals(atomicTypeString.toLowerCase())) type = DataTypeEnum.Integer;
		else if("long".equals(atomicTypeString.toLowerCase())) type = DataTypeEnum.Long;
		else if("boolean".equals(atomicTypeString.toLowerCase())) type = DataTypeEnum.Boolean;
		else if("float".equals(atomicTypeString.toLowerCase())) type = DataTypeEnum.Float;
		else if("decimal".equals(atomicTypeString.toLowerCase())) type = DataTypeEnum.Decimal;
		else if("currency".equals(atomicTypeString.toLowerCase())) type = DataTypeEnum.Currency;
		else if("datetime".equals(atomicTypeString.toLowerCase())) type = DataTypeEnum.Datetime;
		else if("string".equals(atomicTypeString.toLowerCase())) type = DataTypeEnum.String;
		else if("hashstring".equals(atomicTypeString.toLowerCase())) type = DataTypeEnum.HashString;
		else if("autonumber".equals(atomicTypeString.toLowerCase())) type = DataTypeEnum.AutoNumber;
		else if("binary".equals(atomicTypeString.toLowerCase())) type = DataTypeEnum.Binary;
		else if("nothing".equals(atomicTypeString.toLowerCase())) type = DataTypeEnum.Nothing;
		else if("void".equals(atomicTypeString.toLowerCase())) type = DataTypeEnum.Nothing;
		else type = DataTypeEnum.Unknown;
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
	
	public boolean checkTypeForValue(Object value) {
		// Equality compares only the list flag, the object type and the kind, so the enumeration
		// and the DSL type play no part.
		return this.equals(getTypeOfValue(value));
	}


	@Override
	public boolean isList()
	{
		return isList;
	}
	
	public boolean isDravivoObject()
	{
		return (getType() == DataTypeEnum.Object);
	}
	
	@Override
	public boolean isNothing()
	{
		return (getType() == DataTypeEnum.Nothing);
	}
	
	public IDataType getTypeOfValue(Object value)
	{
		boolean list = false;
		
		// Only the first element decides the kind. An empty list stays the value itself, which
		// gives Unknown with the list flag set.
		if(value instanceof List)
		{
			list = true;
			@SuppressWarnings("rawtypes")
			List valuesList = (List) value;
			if(valuesList.size() > 0)
			{
				value = valuesList.get(0);
			}
		}
		
		String objectType = null;
		
		DataTypeEnum typeEnum;
		if(value instanceof Boolean) {
			typeEnum = DataTypeEnum.Boolean;
        }
		else if(value instanceof java.util.Date) {
			typeEnum = DataTypeEnum.Datetime;
        }
		else if(value instanceof Integer) {
			typeEnum = DataTypeEnum.Integer;
        }
		else if(value instanceof BigDecimal) {
			typeEnum = DataTypeEnum.Decimal;
        }
		else if(value instanceof Long) {
		    typeEnum = DataTypeEnum.Long;
        }
		else if(value instanceof Double) {
		    // A Double maps to Float; here no value maps to Currency, Binary, Enumeration,
		    // HashString or AutoNumber.
		    typeEnum = DataTypeEnum.Float;
        }
		else if(value instanceof String) {
		    typeEnum = DataTypeEnum.String;
        }
		else if(value instanceof IDravivoObject)
		{
			typeEnum = DataTypeEnum.Object;
			// The object's entity type name is kept so that equals can tell entities apart.
			objectType = ((IDravivoObject)value).getType();
		}
		else
		{
			typeEnum = DataTypeEnum.Unknown;
		}
			
		return new DataType(typeEnum,objectType,list);
	}
	
	public Object parseValueFromString(String value) {
		Object result;
		switch(type) {
		case Boolean:
		{
		    // Accepts true or false in any case, or exactly 1 or 0; null and any other text throw.
		    if(value != null && (value.equalsIgnoreCase("true") || value.equals("1"))) {
		        result = true;
		    } else if(value != null && (value.equalsIgnoreCase("false") || value.equals("0"))) {
		        result = false;
		    } else {
		        throw new IllegalArgumentException("boolean value should be true or false");
		    }
			break;
		}
		case Binary:
		{
			result = parseBinary(value);
			break;
		}
		case Integer: {
			result = Integer.parseInt(value);
			break;
		}
		case Long: {
			result = Long.parseLong(value);
			break;
		}
		case String:
		case HashString: {
			result = value;
			break;
		}
		case Float:
		case Currency: {
			// Currency is parsed as a double, just like Float.
			result = Double.parseDouble(value);
			break;
		}
		case Decimal: {
			result = new BigDecimal(value);
			break;
		}
		case Datetime: {
			// Unparseable or empty text gives null here rather than an exception, and text without
			// an offset is read as UTC.
			result = parseDate(value);
			break;
		}
		case Enumeration: {
			// The match is exact and case-sensitive against the collected identifiers.
			if(enumIds.contains(value)) {
				result = value;
			} else {
				throw new IllegalArgumentException("'" + value + "' is not a valid enumeration value");
			}
			break;
		}
		default: {
			// Object, AutoNumber, Nothing and Unknown give null.
			result = null;
		}
		}
		return result;
	}

	private InputStream parseBinary(String value) {
		// The whole decoded content is held in memory behind the returned stream.
		byte[] binaryData = Base64.decodeBase64(value.getBytes());
		return new ByteArrayInputStream(binaryData);
	}

	public String getDSLType() {
		return dslType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the same three fields that equals compares, which keeps the two consistent.
		result = prime * result + (isList ? 1231 : 1237);
		result = prime * result
				+ ((objectType == null) ? 0 : objectType.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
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
	public IMetaEnumeration getEnumeration() {
		return enumeration;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (isList) {
			builder.append("List of ");
		}
		// Object types print their entity name and other types their kind, as in List of
		// Module.Order or List of Long.
		if (isDravivoObject()) {
			builder.append(objectType);
		}
		else {
			builder.append(type);
		}
		return builder.toString();
	}
	
}
