/*
 * Scala predicate that keeps a meta object only if the object itself is persistable;
 * PersistenceMeta uses it to filter the core's meta objects.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

public final class ObjectPersistenceFilter extends AbstractFunction1<IMetaObject, Object> implements Serializable {

    public static final long SERIAL_VERSION_ID = 0L;

    public final boolean isPersistable(IMetaObject x) {
        return x.isPersistable();
    }

    // Scala function entry point; boxes the filter result
    @Override
    public final Object apply(IMetaObject v1) {
        // Autoboxes the boolean to satisfy Function1's Object result.
        return isPersistable(v1);
    }

}
