package com.dravivo.modelstorage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is the annotation for a property of a model element. It describes the
 * following properties a property has:
 * 
 * - The internal name of the property (as used in the file). - The Java type of
 * elements in the property (if this is a collection property) - Whether the
 * property is a pointer (if it is, then the UUID must be looked up in a map
 * instead of created from the bytes).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface ModelProperty {
    // Key of the property in the model file; matched against the BSON key.
    String name();
    Class<?> elementType() default Object.class;
    // When true the bytes name another element, which is looked up rather than stored as a fresh
    // UUID.
    boolean isPointer() default false;
}
