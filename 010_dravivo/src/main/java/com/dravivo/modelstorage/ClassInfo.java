package com.dravivo.modelstorage;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores reflection info about a runtime model class: its constructor and
 * the fields annotated as model properties.
 */
public class ClassInfo {
	/**
	 * The java class object.
	 */
	private Class<? extends ModelElement> clazz;
	/**
	 * The constructor to build a new instance of this ModelElement.
	 */
	private Constructor<? extends ModelElement> constructor;
	/**
	 * The fields per property name.
	 */
	private Map<String, FieldInfo> fields = Maps.newHashMap();
	/**
	 * The names of the properties we have info for.
	 */
	private Set<String> fieldNames = Sets.newHashSet();
	
	/**
	 * All reflection runs here. A class without a (ModelElement) constructor fails at
	 * construction, not at first use.
	 */
	public ClassInfo(Class<? extends ModelElement> clazz) {
		this.clazz = clazz;
		collectInfo();
	}

	public Class<? extends ModelElement> getClazz() {
		return clazz;
	}

	public Set<String> getFieldNames() {
		return fieldNames;
	}

	/**
	 * Use reflection to collect all annotated fields.
	 */
	private void collectInfo() {
		// Contructor
		try {
			// Only public constructors are found. The single parameter receives the container
			// element.
			constructor = clazz.getConstructor(ModelElement.class);
		} catch (NoSuchMethodException e) {
			throw new DravivoRuntimeException(
					"No constructor with one parameter of type ModelElement found in class '" + clazz.getName() + "'."
					);
		}
		
		// Fields
		for (Field field : getAllFields(clazz)) {
			ModelProperty annotation = field.getAnnotation(ModelProperty.class);
			if (annotation == null) {
				continue;
			}
			
			// Needed so private annotated fields can be read and written later.
			field.setAccessible(true);
			fields.put(annotation.name(), new FieldInfo(field, annotation));
			fieldNames.add(annotation.name());
		}
	}
	
	/**
	 * Finds all declared fields in a class, including superclasses.
	 */
	private static List<Field> getAllFields(Class<?> clazz) {
	    List<Field> fields = new ArrayList<Field>();
	    for (Class<?> c : getSuperClasses(clazz)) {
	        for (Field f : c.getDeclaredFields()) {
	            fields.add(f);
	        }
	    }
	    return fields;
	}
	
	/**
	 * Finds the full chain of superclasses (including this class itself).
	 */
	private static List<Class<?>> getSuperClasses(Class<?> clazz) {
	    List<Class<?>> classes = Lists.newArrayList();
	    // The chain ends after Object, so Object's fields are scanned as well.
	    for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
	        classes.add(c);
	    }
	    return classes;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Identity depends only on the class, so two infos for the same class are equal.
		if (obj instanceof ClassInfo) {
			return ((ClassInfo)obj).clazz.equals(this.clazz);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return clazz.hashCode();
	}
	
	/**
	 * Creates a new instance of the model element. 
	 */
	public ModelElement createInstance(ModelElement container) {
		// Any failure, including one thrown inside the constructor, is rethrown as
		// DravivoRuntimeException with the cause attached.
		try {
			return constructor.newInstance(container);
		} catch (Exception e) {
			throw new DravivoRuntimeException(
					"The constructor of class '" + clazz.getName() + "' threw an exception.",
					e
					);
		}
	}
	
	/**
	 * Gets infor about the property / field identified by the bson property name.
	 */
	public FieldInfo getField(String name) {
		// Returns null for a name that has no annotated field.
		return fields.get(name);
	}
}
