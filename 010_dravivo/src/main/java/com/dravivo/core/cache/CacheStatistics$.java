/*
 * Singleton factory and extractor for CacheStatistics, which is built from a single long count.
 * apply wraps the count, and unapply returns None for null or Some of the boxed count. The
 * Object-typed apply unboxes its argument, so the singleton can act as a Scala Function1.
 */
package com.dravivo.core.cache;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

public final class CacheStatistics$ extends AbstractFunction1<Object, CacheStatistics> implements Serializable {
    public static CacheStatistics$ MODULE$;

    static {
        new CacheStatistics$();
    }

    private CacheStatistics$() {
        MODULE$ = this;
    }

    public final String toString() {
        return "CacheStatistics";
    }

    public CacheStatistics apply(long totalCount) {
        return new CacheStatistics(totalCount);
    }

    public Option<Object> unapply(CacheStatistics statistics) {
        return statistics == null ? (Option) None$.MODULE$ : (Option) new Some(BoxesRunTime.boxToLong(statistics.totalCount()));
    }

    /**
     * Deserialization keeps the one shared instance.
     */
    private Object readResolve() {
        return MODULE$;
    }

    @Override
    public Object apply(Object totalCount) {
        return apply(BoxesRunTime.unboxToLong(totalCount));
    }
}
