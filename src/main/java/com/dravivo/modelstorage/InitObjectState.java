/*
 * Opens each object by waiting for the $ID and $Type primitives, in either order. It then finds or
 * creates the Java element and switches the builder to a fill state for it. In structure mode a
 * new element is always constructed and registered in the pointer map. In contents mode an element
 * already recorded under that ID is reused together with its seen property names.
 */
package com.dravivo.modelstorage;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

class InitObjectState extends ModelBuilderState {
    private final String objectName;
    private final ModelElement container;
    private UUID id = null;
    private String type = null;

    @java.lang.SuppressWarnings("all")
    public InitObjectState(final ModelBuilder builder, final String objectName, final ModelElement container) {
        super(builder);
        this.objectName = objectName;
        this.container = container;
    }

    @java.lang.Override
    public void gotPrimitive(final String key, final Object value) {
        // Any other key arriving before both are known throws, so $ID and $Type must be the
        // object's first two fields.
        switch (key) {
            case "$ID":
                id = UUIDUtil.createUUIDFromByteArray(((byte[]) value));
                break;
            case "$Type":
                type = ((String) value);
                break;
            default:
                throw new DravivoRuntimeException("invalid state");
        }
        if (((this.id != null) && (this.type != null))) {
            enterFillObjectState();
        }
    }

    private void enterFillObjectState() {
        final ModelClassRegistry classRegistry = getBuilder().getClassRegistry();
        ClassInfo info = classRegistry.getClassInfo(type);
        // Blocks while the registry waits for more model classes, retrying the lookup after each
        // arrival; a false return aborts loading.
        while ((info == null)) {
            {
                getBuilder().getLogger().debug((("No class registered for type '" + type) + "'. Waiting for new model classes..."));
                boolean arrived = classRegistry.waitForNewModelClasses();
                if ((!arrived)) {
                    throw new DravivoRuntimeException(("No new model classes have arrived within ten seconds, aborting model initialization(" + (("Class \'" + type) + "\' could not be found).")));
                }
                getBuilder().getLogger().debug("New model classes have arrived, continuing model initialization.");
                info = classRegistry.getClassInfo(type);
            }
        }
        final Map<UUID, StructureInfo> map = getBuilder().getStructureMap();
        final StructureInfo structureInfo;
        // Stays null for a newly built element, so the fill state starts with an empty set.
        Set<String> seenPropertyNames = null;
        ModelElement element = null;
        boolean contentsMode = (getBuilder().getMode() == ModelBuilderMode.CONTENTS);
        boolean elementInStructure = map.containsKey(id);
        if ((contentsMode && elementInStructure)) {
            if (getBuilder().getLogger().isTraceEnabled()) {
                getBuilder().getLogger().trace((((("Reusing element for type \'" + type) + "\' with ID ") + id) + "."));
            }
            structureInfo = map.get(id);
            element = structureInfo.getElement();
            seenPropertyNames = structureInfo.getSeenPropertyNames();
        } else {
            if (getBuilder().getLogger().isTraceEnabled()) {
                getBuilder().getLogger().trace((((("Constructing element for type \'" + type) + "\' with ID ") + id) + "."));
            }
            element = info.createInstance(id, container);
            // Registered so that pointer fields read later can resolve to this element by its ID.
            getBuilder().getPointerMap().put(id, element);
        }
        // Replaces this state without pushing it, so the fill state's objectDone pops back to the
        // container's state.
        getBuilder().enterFillObjectState(objectName, element, info, seenPropertyNames);
    }
}
