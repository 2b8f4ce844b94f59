/*
 * Predicate for withFilter in commitObject's restore path; it tests only the pair reference, so a
 * pair holding a null value, such as ("Name", null), still passes to ValueSetter.
 */
package com.dravivo;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

/*
 * Keeps only name/value pairs that are present.
 */
public final class NonNullFilter extends AbstractFunction1<Tuple2<String, Object>,Object> implements Serializable {

    public NonNullFilter(MemberChangeHandler handler) {
    }

    @Override
    public final Object apply(Tuple2<String, Object> m) {
        return BoxesRunTime.boxToBoolean(isNonNull(m));
    }
    
    public final boolean isNonNull(Tuple2<String, Object> m) {
        return m != null;
    }
}
