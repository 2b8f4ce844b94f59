package com.dravivo;

import scala.Serializable;
import scala.collection.JavaConversions$;
import scala.collection.immutable.Map;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

/**
 * Predicate that is true for a meta object whose GUID is already a key in the shared existing
 * index map.
 */
public final class ExistingIndexFilter extends AbstractFunction1<MetaObjectInfo, Object> implements Serializable {
    private final ObjectRef existingIndexes;
    public final boolean hasIndex(MetaObjectInfo metaObject) {
        // Reads the map at call time through the ObjectRef, so it sees what was added after this
        // filter was made.
        return JavaConversions$.MODULE$.mapAsJavaMap((Map)this.existingIndexes.elem).containsKey(metaObject.getMetaObject().getGUID());
    }
    
    @Override
    public final Object apply(Object v1) {
        return BoxesRunTime.boxToBoolean(hasIndex((MetaObjectInfo) v1));
    }
    
    public ExistingIndexFilter(ObjectRef existingIndexes) {
        super();
        this.existingIndexes = existingIndexes;
        
    }
    
}
