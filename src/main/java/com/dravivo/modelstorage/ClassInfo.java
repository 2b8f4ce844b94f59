/*
 * Caches, for one model element class, the reflective data needed to build and fill its instances:
 * a public constructor taking a UUID and a parent ModelElement, and one FieldInfo per field
 * annotated with ModelProperty, keyed by the annotation's name. The constructor runs the whole
 * scan once, so getField and createInstance only read the cache afterwards. Two ClassInfo objects
 * are equal exactly when they describe the same class, which keeps them usable as set members or
 * map keys.
 */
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
import java.util.UUID;

public class ClassInfo {

	private Class<? extends ModelElement> clazz;
	private Constructor<? extends ModelElement> constructor;
	private Map<String, FieldInfo> fields;
	private Set<String> fieldNames;
	
	public ClassInfo(Class<? extends ModelElement> clazz) {
		this.fields = Maps.newHashMap();
		this.fieldNames = Sets.newHashSet();			
		this.clazz = clazz;		
		collectInfo();
	}
	
	public Class<? extends ModelElement> getClazz() {
		return clazz;
	}
	
	public Set<String> getFieldNames() {
		// Returns the set itself, not a copy, so callers share the collection the cache holds.
		return fieldNames;
	}
	
	private void collectInfo() {
		// find constructor
		try {
			// getConstructor finds only public constructors, so a class without a public
			// constructor of this signature fails here, when its ClassInfo is built, not later at
			// instance creation.
			this.constructor = clazz.getConstructor(UUID.class, ModelElement.class);
		}
		catch(NoSuchMethodException e) {
			throw new DravivoRuntimeException("No constructor with two parameters of type UUID and ModelElement found in class '" + clazz.getName() + "'.");
		}
		
		// collect properties
		for(Field field : getAllFields(clazz)) {
			// Fields without the annotation are skipped; because getAllFields lists the class
			// before its superclasses, a superclass field with the same annotation name replaces
			// the subclass entry in the map.
			ModelProperty anno = field.getAnnotation(ModelProperty.class);
			if(anno != null) {
				FieldInfo fieldInfo = new FieldInfo(field, anno);
				// Makes private annotated fields reachable for the later reads and writes done
				// through FieldInfo.getField.
				field.setAccessible(true);
				fields.put(anno.name(), fieldInfo);
				fieldNames.add(anno.name());
			}
		}	
	}
	
	//**
	// Gets all fields within the Class and its superclasses
    private static List<Field> getAllFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
 
        // The list runs from the class itself up to Object, so fields are gathered subclass first.
        List<Class<?>> classes = getSuperClasses(clazz);
        for (Class<?> aClass : classes) {
            // getDeclaredFields returns private and static fields but no inherited ones, which is
            // why every class in the chain is visited.
            Field[] declaredFields = aClass.getDeclaredFields();
            for (Field field : declaredFields) {
                fields.add(field);
            }
        }
 
        return fields;
    }

    //**
    // Gets all classes within classes hierarchy
    private static List<Class<?>> getSuperClasses(Class<?> clazz) {
        List<Class<?>> classes = Lists.newArrayList();
        
        // Stops once getSuperclass returns null, which happens after Object, so Object is the last
        // entry.
        while(clazz != null) {
        	classes.add(clazz);
        	clazz = clazz.getSuperclass();
        }
 
        return classes;
    }
	
	@Override
	public boolean equals(Object obj) {		
		if(obj instanceof ClassInfo) {
			return ((ClassInfo)obj).clazz.equals(clazz);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return clazz.hashCode();
	}
	
	/**
	 * Any failure, including an exception thrown by the constructor itself, is rethrown as a
	 * DravivoRuntimeException.
	 */
	public ModelElement createInstance(UUID id, ModelElement parent) {
		try {
			return this.constructor.newInstance(id, parent);
		}
		catch(Exception e) {
			throw new DravivoRuntimeException("The constructor of class '" + this.clazz.getName() + "' threw an exception.", e);
		}		
	}
	
	public FieldInfo getField(String name) {
		// Returns null for a name that no annotated field declares.
		return fields.get(name);
	}
	
}
