/*
 * Copies the properties of one model element from BSON events into its Java fields by reflection,
 * using ClassInfo to find each field and convert the raw value first. Nested objects and arrays
 * are handed to the reader, which reports them back through putElement or putList once they are
 * parsed. Every key seen is added to processedProperties. At endObject that set goes back to the
 * reader, and in contents mode any Java field whose name was never seen is logged as an error.
 */
package com.dravivo;

import com.google.common.collect.Sets;
import com.dravivo.modelstorage.ClassInfo;
import com.dravivo.modelstorage.FieldInfo;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.UUIDUtil;

import java.util.List;
import java.util.Set;
import java.util.UUID;

class FillObjectState extends ParseState {
    private ModelElement element;
    private ClassInfo classInfo;
    private Set<String> processedProperties;
    private String name;

    public FillObjectState(ModelBsonCallback reader, String name, ModelElement element, ClassInfo classInfo, Set<String> processedProperties) {
        super(reader);
        this.name = name;
        this.element = element;
        this.classInfo = classInfo;

        // A given set is copied, so keys added while filling do not change the set the caller
        // passed in, such as the one kept in a cached ElementRecord; null starts an empty set.
        if (processedProperties == null) {
            this.processedProperties = Sets.newHashSet();
        } else {
            this.processedProperties = Sets.newHashSet(processedProperties);
        }
    }

    @Override
    public void putValue(String key, Object value) {
        setField(key, value);
    }

    @Override
    public void startObject(String key) {
        getReader().enterInitState(key, element);
    }

    @Override
    public void startArray(String key) {
        getReader().enterArrayState(key, element);
    }

    @Override
    public void putElement(String key, ModelElement element) {
        setField(key, element);
    }

    @Override
    public void putList(String key, List<Object> values) {
        // The key is recorded before the field lookup, so it counts as processed even if no field
        // matches or the assignment fails.
        processedProperties.add(key);
        FieldInfo fieldInfo = classInfo.getField(key);
        if (fieldInfo != null) {
            try {
                // Items are appended to the list already held in the field rather than replacing
                // it, so that field must already contain a list; if reading or adding fails, the
                // exception is caught and logged.
                List list = (List) fieldInfo.getField().get(element);
                for (Object value : values) {
                    list.add(convertValue(fieldInfo, value));
                }
            } catch (Exception e) {
                getReader().getLog().error("Failed setting Java field '" + fieldInfo.getField().getName() + "' in class '" + classInfo.getClazz().getName() + "'.", e);
            }
        } else {
            getReader().getLog().error("No Java field found for model property '" + key + "' in class '" + classInfo.getClazz().getName() + "'.");
        }
    }

    @Override
    public void endObject() {
        // perform additional sanity checks in contents parse mode
        if (getReader().getMode() == ParseMode.CONTENTS) {
            // verify that all fields have a matching model property
            for (String field : classInfo.getFieldNames()) {
                // Each missing field is only logged, and parsing goes on with the next field.
                if (!processedProperties.contains(field)) {
                    getReader().getLog().error("No model property found for Java field '" + field + "' in class '" + classInfo.getClazz().getName() + "'.");
                }
            }
        }

        // Passing the set back lets the reader cache it in structure mode, so a later contents
        // pass starts from the keys already seen.
        getReader().exitFillState(name, element, processedProperties);
    }

    private void setField(String key, Object value) {

        processedProperties.add(key);

        FieldInfo fieldInfo = classInfo.getField(key);
        if (fieldInfo != null) {
            // Conversion runs outside the try block, so a cast failure in convertValue propagates
            // instead of being logged like a failed set.
            Object fieldValue = convertValue(fieldInfo, value);
            try {
                fieldInfo.getField().set(element, fieldValue);
            } catch (Exception e) {
                getReader().getLog().error("Failed setting Java field '" + fieldInfo.getField().getName() + "' in class '" + classInfo.getClazz().getName() + "'.", e);
            }
        } else {
            getReader().getLog().error("No Java field found for model property '" + key + "' in class '" + classInfo.getClazz().getName() + "'.");
        }
    }

    private Object convertValue(FieldInfo fieldInfo, Object value) {

        // convert the value to int, if the field is of an int type
        if (fieldInfo.isInt()) {
            // The int path expects the raw value to be a Long and narrows it to its low 32 bits;
            // for example, Long 42 becomes Integer 42.
            value = ((Long) value).intValue();
        }

        // convert the value to enum, if the field is of an enum type
        if (fieldInfo.isEnum()) {
            // The string is the enum constant's name, mapped to a constant by FieldInfo.
            value = fieldInfo.getEnumValue((String) value);
        }

        // resolve a pointer (UUID stored as byte array) to the referenced element
        if (fieldInfo.isPointer()) {
            // The target is looked up among the elements the reader has already created; an id
            // with no entry yields null.
            UUID id = UUIDUtil.createUUIDFromByteArray((byte[]) (byte[]) value);
            value = getReader().getElements().get(id);
        }
        // convert a UUID stored as byte array
        if (fieldInfo.isUUID()) {
            // These checks are not exclusive. Each one runs on whatever value the earlier checks
            // produced.
            value = UUIDUtil.createUUIDFromByteArray((byte[]) (byte[]) value);
        }

        return value;
    }

}
