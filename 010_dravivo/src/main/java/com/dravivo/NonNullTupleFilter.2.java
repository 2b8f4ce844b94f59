package com.dravivo;

import java.util.UUID;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

/**
 * Keeps only non-null pairs. insertIndex would throw a MatchError on a null pair.
 */
public final class NonNullTupleFilter extends AbstractFunction1<Tuple2<UUID, Object>, Object> implements Serializable {
    public final boolean isNonNull(Tuple2<UUID, Object> tuple) {
        boolean nonNull;
        if(tuple != null) {
            nonNull = true;
        } else {
            nonNull = false;
        }
        
        // The result is exactly whether the tuple is non-null.
        boolean bool = nonNull;
        return bool;
    }
    
    @Override
    public final Object apply(Object v1) {
        return BoxesRunTime.boxToBoolean(isNonNull((Tuple2)v1));
    }
    
}
