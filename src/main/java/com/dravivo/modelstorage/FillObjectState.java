/*
 * Fills one model element's Java fields from the properties the decoder reports after its $ID and
 * $Type. Primitives and finished child elements go through processValue, which looks up the field
 * by property name, converts the value and sets it reflectively. Finished arrays are appended to
 * the field's existing list. Nested objects and arrays are handed to new builder states, whose
 * results come back through processElement and processArray. objectDone returns the element and
 * every recorded property name to the builder.
 */
package com.dravivo.modelstorage;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

class FillObjectState extends ModelBuilderState {
    private String objectName;
    private ModelElement element;
    private ClassInfo classInfo;
    /**
     * In contents mode this starts as a copy of the structure pass's set, so names found in either
     * pass count as seen in objectDone.
     */
    private Set<String> seenPropertyNames;

    @java.lang.SuppressWarnings("all")
    public FillObjectState(final ModelBuilder builder, final String objectName, final ModelElement element, final ClassInfo classInfo, final Set<String> seenPropertyNames) {
        super(builder);
        this.objectName = objectName;
        this.element = element;
        this.classInfo = classInfo;

        if (seenPropertyNames == null) {
            this.seenPropertyNames = Sets.newHashSet();
        } else {
            this.seenPropertyNames = Sets.newHashSet(seenPropertyNames);
        }
    }

    @java.lang.Override
    public void gotPrimitive(final String key, final Object value) {
        processValue(key, value);
    }

    @java.lang.Override
    public void objectStart(final String key) {
        // The element being filled becomes the container of the nested element.
        getBuilder().enterInitObjectState(key, element);
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("all")
    public void arrayStart(final String key) {
        getBuilder().enterArrayState(key, element);
    }

    @java.lang.SuppressWarnings("unchecked")
    @java.lang.Override
    public void processElement(final String key, final ModelElement ownedElement) {
        processValue(key, ownedElement);
    }

    @java.lang.SuppressWarnings("unchecked")
    @java.lang.Override
    public void processArray(final String key, final List<Object> values) {
        // Recorded before the lookup, so a property with no matching field still counts as seen.
        seenPropertyNames.add(key);
        final FieldInfo field = classInfo.getField(key);
        if ((field == null)) {
            {
                getBuilder().getLogger().error((((("No Java field found for model property '" + key) + "' in class '") + classInfo.getClazz().getName()) + "'."));
                return;
            }
        }
        try {
            // Values are appended, so the field must already hold a mutable list; a null or
            // unmodifiable list lands in the catch and is only logged.
            final List<Object> fieldValue = ((List<Object>) field.getField().get(element));
            {
                for (final Object v : values) {
                    fieldValue.add(unmarshalValue(field, v));
                }
            }
        } catch (java.lang.Exception e) {
            getBuilder().getLogger().error((((("Failed setting Java field '" + field.getField().getName()) + "' in class '") + classInfo.getClazz().getName()) + "'."), e);
        }
    }

    @java.lang.Override
    public void objectDone() {
        // Only in contents mode, each Java field whose name matched no property in either pass is
        // logged as an error.
        if ((getBuilder().getMode() == ModelBuilderMode.CONTENTS)) {
            {
                for (final String seen : classInfo.getFieldNames()) {
                    if ((!seenPropertyNames.contains(seen))) {
                        {
                            getBuilder().getLogger().error((((("No model property found for Java field '" + seen) + "' in class '") + classInfo.getClazz().getName()) + "'."));
                        }
                    }
                }
            }
        }
        getBuilder().leaveObjectState(objectName, element, seenPropertyNames);
    }

    private void processValue(final String name, final Object value) {
        seenPropertyNames.add(name);
        final FieldInfo field = classInfo.getField(name);
        if ((field == null)) {
            {
                getBuilder().getLogger().error((((("No Java field found for model property '" + name) + "' in class '") + classInfo.getClazz().getName()) + "'."));
                return;
            }
        }
        // Conversion runs outside the try, so a cast failure inside it propagates instead of being
        // logged.
        final Object convertedValue = unmarshalValue(field, value);
        try {
            {
                field.getField().set(element, convertedValue);
            }
        } catch (java.lang.Exception e) {
            getBuilder().getLogger().error((((("Failed setting Java field '" + field.getField().getName()) + "' in class '") + classInfo.getClazz().getName()) + "'."), e);
        }
    }

    /**
     * The checks are independent, not exclusive, and each recasts the previous result. For an int
     * field a Long 5 becomes Integer 5. For a pointer field the 16 bytes become a UUID, which is
     * looked up in the builder's pointer map; the lookup gives null if no element with that ID was
     * constructed yet.
     */
    private Object unmarshalValue(final FieldInfo field, final Object value) {
        Object newValue = value;
        if (field.isInt()) {
            newValue = Integer.valueOf(((Long) newValue).intValue());
        }
        if (field.isEnum()) {
            newValue = field.getEnumValue(((String) newValue));
        }
        if (field.isPointer()) {
            newValue = getBuilder().getPointerMap().get(UUIDUtil.createUUIDFromByteArray(((byte[]) newValue)));
        }
        if (field.isUUID()) {
            newValue = UUIDUtil.createUUIDFromByteArray(((byte[]) newValue));
        }
        return newValue;
    }
}
