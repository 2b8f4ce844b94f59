package com.dravivo;

import java.util.UUID;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

/**
 * Predicate for withFilter over (GUID, type id) pairs: lets every actual pair through, so that
 * the binder may take it apart.
 */
public final class EntryFilter extends AbstractFunction1<Tuple2<UUID, Object>, Object>
        implements Serializable {
    public static final long serialVersionUID = 0L;

    public final boolean isPair(Tuple2<UUID, Object> entry) {
        return entry != null;
    }

    public final Object apply(Tuple2<UUID, Object> v1) {
        return BoxesRunTime.boxToBoolean(this.isPair(v1));
    }
}
