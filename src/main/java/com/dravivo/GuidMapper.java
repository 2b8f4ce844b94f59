/*
 * A Scala function that maps a meta object to its model entity's GUID. IndexMapBuilder uses it to
 * turn unindexed meta objects into the ids to be numbered.
 */
package com.dravivo;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaObject;

import java.util.UUID;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

public final class GuidMapper extends AbstractFunction1<MetaObject, UUID> implements Serializable {
    public final UUID getObjectGuid(MetaObject metaObject) {
        return metaObject.getModelEntity().getGUID();
    }
    
    @Override
    public final UUID apply(MetaObject v1) {
        return getObjectGuid(v1);
    }
    
}
