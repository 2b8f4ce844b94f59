/*
 * Describes a value type (a kind from DataTypeEnum, an entity name for object types, a list flag
 * and, for enumerations, the allowed identifiers) and uses it to parse text into values and to
 * compare against the type inferred from a runtime value. A DataType is built in one of three
 * ways: from a DSL type string, from an entity attribute's meta primitive, or directly from its
 * parts. getTypeOfValue builds a DataType from a value, and checkTypeForValue tests it with
 * equals, which looks only at list flag, object type and kind. Static helpers parse ISO dates and
 * format dates for a time zone.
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
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class DataType implements IDataType {
	public static final String YYYY_MM_DD_T_HH_MM_SS_SSS = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	public static final String YYYY_MM_DD_T_HH_MM_SS_SSS_Z = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	public static final String YYYY_MM_DD = "yyyy-MM-dd";
	public static final String YYYY_MM_DD_HH_MM = "yyyy-MM-dd HH:mm";
	public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * Filled only for Enumeration types, in the order the metadata yields them;
	 * parseValueFromString accepts an enumeration value only if it is in this list.
	 */
	private final List<String> enumIds = Lists.newArrayList();
	private String dslType;

	private DataTypeEnum type;
	private String objectType;
	
	private boolean isList;
	private IMetaEnumeration enumeration;

	/**
	 * Only this constructor keeps the DSL string, so getDSLType returns null for types built by
	 * the other two.
	 */
	public DataType(LocalComponent core, String dslType) {
		this.dslType = dslType;
		objectType = null;
		isList = false;
		this.parseTypeString(core, dslType);
	}

	/**
	 * getTypeOfValue builds its results with this constructor, so dslType, enumeration and enumIds
	 * stay unset.
	 */
	public DataType(DataTypeEnum type, String subtype, boolean list) {
		this.type = type;
		objectType = subtype;
		isList = list;
	}
	
	/**
	 * The attribute's primitive type picks the kind; isList stays false and objectType null, and a
	 * primitive type with no case below leaves type null.
	 */
	public DataType(LocalComponent core, String entityName, String attribute) {
		IMetaPrimitive metaPrimitive = core.core().getMetaObject(entityName).getMetaPrimitive(attribute); 
		IMetaPrimitive.PrimitiveType primitiveType = metaPrimitive.getType();
		
		switch (primitiveType) {
			case AutoNumber : 
				type = DataTypeEnum.AutoNumber;
				break;
			case Binary :
				type = DataTypeEnum.Binary;
				break;
			case Boolean :
				type = DataTypeEnum.Boolean;
				break;
			case Currency :
				type = DataTypeEnum.Currency;
				break;
			case DateTime :
				type = DataTypeEnum.Datetime;
				break;
			case Enum :
				parseEnumType(metaPrimitive);
				break;
			case Float :
				type = DataTypeEnum.Float;
				break;
			case Decimal :
				type = DataTypeEnum.Decimal;
				break;
			case HashString :
				type = DataTypeEnum.HashString;
				break;
			case Integer :
				type = DataTypeEnum.Integer;
				break;
			case Long :
				type = DataTypeEnum.Long;
				break;
			case String :
				type = DataTypeEnum.String;
				break;
		}
	}
	
	public static Date parseDate(String value) {
		// Strings that carry no offset are read as UTC.
		return parseDate(value, TimeZoneUtil.getUTCTimeZone());
	}
	
	/**
	 * Returns null for null or empty input, and for text that the ISO parser rejects.
	 */
	public static Date parseDate(String value, TimeZone defaultTimeZone) {
		Date dateResult = null;
		
		if (StringUtils.isNotEmpty(value)) {
			// Attempt parsing based on xsd:DateTime
			try {
				//well formed ISO 8601 is parsed by default
				DateTimeFormatter tp =  ISODateTimeFormat.dateTimeParser().withZone(DateTimeZone.forTimeZone(defaultTimeZone));
				DateTime dt = tp.parseDateTime(value);
				dateResult = dt.toDate();
			} catch (UnsupportedOperationException | IllegalArgumentException e) {
				 // A parse failure is only logged at debug level and the method returns null, so
				 // callers must treat null as "not a date".
				 if(MxRuntimeImpl.getInstance().getLogger("Core").isDebugEnabled()){
					 MxRuntimeImpl.getInstance().getLogger("Core").debug("Could not parse date from ["+value+"]");
				 }
			}
		}
		return dateResult;
	}
	
	public static String convertDate(Date value, String targetSimpleDateFormat, String targetTimeZone) {
		// A new SimpleDateFormat is built on each call because instances of that class are not
		// safe to share between threads; an unknown zone id falls back to GMT in
		// TimeZone.getTimeZone.
		DateFormat targetFormat = new SimpleDateFormat(targetSimpleDateFormat);
		targetFormat.setTimeZone(TimeZone.getTimeZone(targetTimeZone));
		return targetFormat.format(value);
	}
	
	private void parseEnumType(IMetaPrimitive metaPrimitive) {
		type = DataTypeEnum.Enumeration;
		enumeration = metaPrimitive.getEnumeration();
		for (IMetaEnumValue value : metaPrimitive.getEnumValues()) {
			enumIds.add(value.getIdentifier());
		}
	}
	
	/**
	 * Square brackets mark a list, so "[Long]" gives a list of Long. Only the exact text "Integer"
	 * is renamed to Long; "integer" still maps to Integer in setDataTypeEnum.
	 */
	private void parseTypeString(LocalComponent core, String typeString) {
		if (typeString.startsWith("[") && typeString.endsWith("]")) {
			isList = true;
			typeString = typeString.substring(1, typeString.length() -1);
		}
		if ("Integer".equals(typeString)) //"Integer" is handled as Long
			typeString = "Long";
		setDataTypeEnum(core, typeString);
	}
	
	private void setDataTypeEnum(LocalComponent core, String typeString) {
		// The '#' test must come before the '.' test, since an enumeration name containing a dot
		// would otherwise become an Object type; the name after '#' is looked up and its value
		// keys become enumIds.
		if (typeString.startsWith("#")) {
			type = DataTypeEnum.Enumeration;
			enumeration = core.schemeManager().getEnumeration(typeString.substring(1));
			for (String id : enumeration.getEnumValues().keySet())
				enumIds.add(id);
		} else if (typeString.contains(".")) {
			// Any other name containing a dot is taken as an entity name and kept whole in
			// objectType.
			type = DataTypeEnum.Object;
			objectType = typeString;
		} else if ("integer".equals(typeString.toLowerCase())) 
			type = DataTypeEnum.Integer;
		else if ("long".equals(typeString.toLowerCase())) 
			type = DataTypeEnum.Long;
		else if ("boolean".equals(typeString.toLowerCase())) 
			type = DataTypeEnum.Boolean;
		else if ("float".equals(typeString.toLowerCase())) 
			type = DataTypeEnum.Float;
		else if ("decimal".equals(typeString.toLowerCase())) 
			type = DataTypeEnum.Decimal;
		else if ("currency".equals(typeString.toLowerCase())) 
			type = DataTypeEnum.Currency;
		else if ("datetime".equals(typeString.toLowerCase())) 
			type = DataTypeEnum.Datetime;
		else if ("string".equals(typeString.toLowerCase())) 
			type = DataTypeEnum.String;
		else if ("hashstring".equals(typeString.toLowerCase())) 
			type = DataTypeEnum.HashString;
		else if ("autonumber".equals(typeString.toLowerCase())) 
			type = DataTypeEnum.AutoNumber;
		else if ("binary".equals(typeString.toLowerCase())) 
			type = DataTypeEnum.Binary;
		else if ("nothing".equals(typeString.toLowerCase())) 
			type = DataTypeEnum.Nothing;
		else if ("void".equals(typeString.toLowerCase())) 
			type = DataTypeEnum.Nothing;
		else 
			type = DataTypeEnum.Unknown;
	}
	
	@Override
	public DataTypeEnum getType() {
		return type;
	}
	
	@Override
	public String getObjectType() {
		return objectType;
	}
	
	@Override
	public boolean checkTypeForValue(Object value) {
		return this.equals(this.getTypeOfValue(value));
	}

	@Override
	public boolean isList() {
		return isList;
	}

	@Override
	public boolean isDravivoObject() {
		return this.getType() == DataTypeEnum.Object;
	}
	
	@Override
	public boolean isNothing() {
		return this.getType() == DataTypeEnum.Nothing;
	}
	
	@Override
	public IDataType getTypeOfValue(Object value) {
		DataTypeEnum foundType = null;
		String subentity = null;
		boolean isList = false;
		
		// Only the first element of a list is examined; an empty list gives isList true with kind
		// Unknown, since the list itself matches none of the checks below.
		if (value instanceof List) {
			isList = true;
			List<?> list = (List<?>) value;
			if (list.size() > 0) {
				value = list.get(0);
			}
		}
		
		// Each boxed class maps to one kind: Double gives Float and BigDecimal gives Decimal,
		// while other classes such as java.lang.Float give Unknown.
		if (value instanceof Boolean) {
			foundType = DataTypeEnum.Boolean;
		} else if (value instanceof Date) {
			foundType = DataTypeEnum.Datetime;
		} else if (value instanceof Integer) {
			foundType = DataTypeEnum.Integer;
		} else if (value instanceof BigDecimal) {
			foundType = DataTypeEnum.Decimal;
		} else if (value instanceof Long) { 
			foundType = DataTypeEnum.Long;
		} else if (value instanceof Double) { 
			foundType = DataTypeEnum.Float;
		} else if (value instanceof String) {
			foundType = DataTypeEnum.String;
		} else if (value instanceof IDravivoObject) {
			foundType = DataTypeEnum.Object;
			// The entity type name is kept so that equals matches it only against Object types of
			// the same entity.
			subentity = ((IDravivoObject)value).getType();
		} else {
			foundType = DataTypeEnum.Unknown;
		}		
		return new DataType(foundType, subentity, isList);
	}
	
	@Override
	public Object parseValueFromString(String value) {
		Object result = null;
		switch (type) {
			case Boolean : 
				// The comparison ignores case, so "TRUE" and "False" are accepted; null or any
				// other text throws.
				if (value != null && value.equalsIgnoreCase("true"))
					result = true;
				else if (value != null && value.equalsIgnoreCase("false"))
					result = false;
				else
					throw new IllegalArgumentException("boolean value should be true or false");
				break;
			case Integer : 
				// For numeric kinds, text that does not parse makes the parse method throw
				// NumberFormatException, which is passed on to the caller.
				result = Integer.parseInt(value);
				break;
			case Long : 
				result = Long.parseLong(value);
				break;
			case Float : 
			// Currency is parsed exactly like Float, as a Double.
			case Currency :
				result = Double.parseDouble(value);
				break;
			case Decimal :
				result = new BigDecimal(value);
				break;
			case Datetime : 
				// Unlike the numeric cases, bad date text gives null rather than an exception.
				result = parseDate(value);
				break;
			case HashString :
			case String : 
				result = value;
				break;
			case Enumeration : 
				// The check is exact and case-sensitive against the stored identifiers.
				if (enumIds.contains(value))
					result = value;
				else
					throw new IllegalArgumentException("'" + value + "' is not a valid enumeration value");
				break;
			case Binary : 
				result = parseBinary(value);
				break;
			// Object, Nothing, Unknown and AutoNumber all fall through to here and give null.
			default: result = null;
		}
		return result;
	}
	
	private InputStream parseBinary(String value) {
		// The text is Base64-decoded and the bytes are returned as an in-memory stream.
		byte[] data = Base64.decodeBase64(value.getBytes());
		return new ByteArrayInputStream(data);
	}

	@Override
	public String getDSLType() {
		return dslType;
	}
	
	@Override
	public int hashCode() {
		// Uses the same three fields as equals so that equal types hash alike; 1231 and 1237 are
		// the values Boolean.hashCode uses.
		final int prime = 31;
		int result = 1;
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
		// For example, "[Sys.User]" prints as "List of Sys.User", and a plain Long prints as
		// "Long".
		StringBuilder builder = new StringBuilder();
		if (isList)
			builder.append("List of ");
		if (isDravivoObject()) 
			builder.append(objectType);
		else
			builder.append(type);
		return builder.toString();
	}
}
