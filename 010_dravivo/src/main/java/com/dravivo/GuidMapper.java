package com.dravivo;

import java.util.UUID;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

/**
 * Maps a meta object info to the GUID of its meta object.
 */
public final class GuidMapper extends AbstractFunction1<MetaObjectInfo, UUID> implements Serializable {
    public final UUID getObjectGuid(MetaObjectInfo metaObject) {
        return metaObject.getMetaObject().getGUID();
    }
    
    @Override
    public final Object apply(Object v1) {
        return getObjectGuid((MetaObjectInfo) v1);
    }
    
}
