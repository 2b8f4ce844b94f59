package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaObjectIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Model element that describes the index definition of a meta object: its attributes and model id.
 */
public class MetaObjectIndexImpl implements IMetaObjectIndex {

    private List<MetaPrimitiveImpl> attributes = new ArrayList<>();

    private UUID modelGUID;

    @Override
    public List<MetaPrimitiveImpl> getAttributes() {
        return this.attributes;
    }

    public void addAttribute(MetaPrimitiveImpl attribute) {
        this.attributes.add(attribute);
    }

    public void setModelGUID(UUID modelGUID) {
        this.modelGUID = modelGUID;
    }

    @Override
    public UUID getModelGUID() {
        return this.modelGUID;
    }

}
