/*
 * A Scala function used as a predicate: given a meta object, it answers whether that object's
 * model entity GUID is already a key in the shared map of existing indexes. IndexMapBuilder passes
 * it to filterNot, so only entities without an index remain.
 */
package com.dravivo;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaObject;

import scala.Serializable;
import scala.collection.JavaConversions$;
import scala.collection.immutable.Map;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

public final class ExistingIndexFilter extends AbstractFunction1<MetaObject, Object> implements Serializable {
    /**
     * elem is read on every call, so the predicate sees whatever map the shared reference holds at
     * that moment.
     */
    private final ObjectRef existingIndexes;
    public final boolean hasIndex(MetaObject metaObject) {
        return JavaConversions$.MODULE$.mapAsJavaMap((Map)this.existingIndexes.elem).containsKey(metaObject.getModelEntity().getGUID());
    }
    
    @Override
    public final Object apply(MetaObject v1) {
        // Boxes the answer because the declared result type is Object.
        return BoxesRunTime.boxToBoolean(hasIndex(v1));
    }
    
    public ExistingIndexFilter(ObjectRef existingIndexes) {
        super();
        this.existingIndexes = existingIndexes;
        
    }
    
}
