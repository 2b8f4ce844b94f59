/*
 * Classifies one annotated field once, at construction, so code that fills model objects can ask
 * cheap questions about it: whether it is a list and of what element type, whether that type is an
 * int, an enum or a UUID, and whether the annotation marks it as a pointer. Enum constants are
 * indexed by name for lookup from strings.
 */
package com.dravivo.modelstorage;

import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FieldInfo {

	private Field field;
	private boolean isList;
	private Class<?> elementType;
	private boolean isInt;
	private boolean isEnum;
	private Map<String, Object> enumValues;
	private boolean isPointer;
	private boolean isUUID;
	
	public FieldInfo(Field field, ModelProperty anno) {
		this.field = field;
		collectInfo(field, anno);
	}
	
	private void collectInfo(Field field, ModelProperty anno) {
		// An element type of Object means a scalar field; any other value marks a list whose
		// elements have that type.
		isList = anno.elementType() != Object.class;
		elementType =  (isList) ? anno.elementType() : field.getType(); // field.getType() is always correct in case of scalars
		isInt = elementType.equals(int.class) || elementType.equals(Integer.class);
		isEnum = elementType.isEnum();
		enumValues = Maps.newHashMap();
		if(isEnum) {
			for(Object enumValue : elementType.getEnumConstants()) {
				// Keys are toString values, which equal the constant names unless an enum
				// overrides toString.
				enumValues.put(enumValue.toString(), enumValue);
			}
		}
		isPointer = anno.isPointer();
		isUUID = elementType.equals(UUID.class);
	}
	
	public Field getField() {
		return field;
	}
	
	public Class<?> getElementType() {
		return this.elementType;
	}

	public boolean isInt() {
		return isInt;
	}

	public boolean isEnum() {
		return isEnum;
	}
	
	public Object getEnumValue(String name) {
		// Upper-cases the name in English, so "RollBack" finds a constant keyed "ROLLBACK"; an
		// unknown name returns null, and a null name throws NullPointerException.
		return enumValues.get(name.toUpperCase(Locale.ENGLISH));
	}
	
	public boolean isPointer() {
		return isPointer;
	}
	
	public boolean isUUID() {
		return isUUID;
	}
	
	public boolean isList() {
		return isList;
	}

}
