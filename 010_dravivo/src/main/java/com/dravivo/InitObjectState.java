package com.dravivo;

import com.dravivo.modelstorage.ClassInfo;
import com.dravivo.modelstorage.ModelClassRegistry;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.UUIDUtil;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Reads the leading ID and type keys, creates or reuses the element, then hands control to a fill
 * state.
 */
class InitObjectState extends ParseState {
    private final String name;
    private UUID id = null;
    private String typeName = null;
    private final ModelElement element;

    public InitObjectState(ModelBsonCallback reader, String name, ModelElement element) {
        super(reader);
        this.name = name;
        this.element = element;
    }

    @Override
    public void putValue(String key, Object value) {
        // Any key other than ID or type before both are known throws, so these two keys must come
        // first in every object.
        if (BsonKeys.ID_KEY.equals(key)) {
            // cache UUID key for unique object ID
            id = UUIDUtil.createUUIDFromByteArray((byte[]) (byte[]) value);
        } else if (BsonKeys.TYPE_KEY.equals(key)) {
            // cache type name key for unique object type name
            typeName = (String) value;
        } else {
            // we expect only the ID key and the type key
            throw new DravivoRuntimeException("invalid state");
        }

        // create the element as soon as both the ID and the type name are known
        if (id != null && typeName != null) {
            // Runs once both are set, whichever arrives first; the state is replaced afterwards,
            // so it never runs twice.
            createElement();
        }
    }

    private void createElement() {

        // first check if the class is available in the registry
        ModelClassRegistry classRegistry = getReader().getClassRegistry();
        ClassInfo classInfo = classRegistry.getClassInfo(typeName);
        // Blocks and retries until the type is registered; one wait without new classes aborts the
        // whole parse.
        while (classInfo == null) {

            // we didn't find the class, wait for notification from class registry
            getReader().getLog().debug("No class registered for type '" + typeName + "'. Waiting for new model classes...");
            boolean newClassesArrived = classRegistry.waitForNewModelClasses();
            if (newClassesArrived) {
                getReader().getLog().debug("New model classes have arrived, continuing model initialization.");
            } else {
                throw new DravivoRuntimeException("No new model classes have arrived within ten seconds, aborting model initialization(Class '" + typeName + "' could not be found).");
            }
            classInfo = classRegistry.getClassInfo(typeName);
        }

        ModelElement element;
        Set<String> processedProperties = null;

        Map<UUID, ElementRecord> elementRecords = getReader().getElementRecords();
        // In CONTENTS mode an element already recorded during STRUCTURE parsing is filled further
        // instead of being built again.
        if ((getReader().getMode() == ParseMode.CONTENTS) && elementRecords.containsKey(id)) {
            // look up element if request came from contents parse mode and we previously visited this element already
            if (getReader().getLog().isTraceEnabled()) {
                getReader().getLog().trace("Reusing element for type '" + typeName + "' with ID " + id + ".");
            }
            element = elementRecords.get(id).getElement();
            processedProperties = elementRecords.get(id).getProperties();
        } else {
            // create new element instance
            if (getReader().getLog().isTraceEnabled()) {
                getReader().getLog().trace("Constructing element for type '" + typeName + "' with ID " + id + ".");
            }
            // The parent is the element passed in, which is null for the root document.
            element = classInfo.createInstance(this.element);

            // set field value for ID UUID
            element.id = id;

            // add element to map
            getReader().getElements().put(id, element);
        }

        getReader().enterFillState(name, element, classInfo, processedProperties);
    }

}
