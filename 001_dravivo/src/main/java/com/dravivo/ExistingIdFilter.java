/*
 * Scala predicate used with filterNot: it answers true when a meta object's model GUID is already
 * a key of the map held in the given ObjectRef.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import scala.Serializable;
import scala.collection.JavaConversions$;
import scala.collection.immutable.Map;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

public final class ExistingIdFilter extends AbstractFunction1<IMetaObject, Object>
        implements Serializable {
    public static final long serialVersionUID = 0L;
    /**
     * Shared mutable cell; elem is read on every call, so the filter sees whatever map the cell
     * holds at that moment.
     */
    private final ObjectRef existingIds;

    public final boolean hasExistingId(IMetaObject metaObject) {
        return JavaConversions$.MODULE$
                .mapAsJavaMap((Map) existingIds.elem)
                .containsKey(metaObject.getModelGUID());
    }

    public final Object apply(IMetaObject v1) {
        return BoxesRunTime
                .boxToBoolean(this.hasExistingId(v1));
    }

    public ExistingIdFilter(ObjectRef existingIds) {
        this.existingIds = existingIds;
    }
}
