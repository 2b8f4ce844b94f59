/*
 * Singleton factory and extractor for CacheSessionStatistics. apply builds an instance from an
 * identifier list and a long count, and unapply splits one back into a pair. The Object-typed
 * apply unboxes its second argument, so the singleton can be passed wherever a Scala Function2 is
 * expected.
 */
package com.dravivo.core.cache;

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.Tuple2;
import scala.collection.immutable.List;
import scala.runtime.AbstractFunction2;
import scala.runtime.BoxesRunTime;

public final class CacheSessionStatistics$ extends AbstractFunction2<List<IDravivoIdentifier>, Object, CacheSessionStatistics>
        implements Serializable {
    /**
     * Assigned by the private constructor when the static initializer runs, so it is non-null once
     * the class is loaded.
     */
    public static CacheSessionStatistics$ MODULE$;

    static {
        new CacheSessionStatistics$();
    }

    private CacheSessionStatistics$() {
        MODULE$ = this;
    }

    public final String toString() {
        return "CacheSessionStatistics";
    }

    public CacheSessionStatistics apply(List<IDravivoIdentifier> identifiers, long totalCount) {
        return new CacheSessionStatistics(identifiers, totalCount);
    }

    /**
     * A null argument gives None instead of throwing. For identifiers [a, b] and count 5 the
     * result is Some((List(a, b), 5L)), with the count boxed.
     */
    public Option<Tuple2<List<IDravivoIdentifier>, Object>> unapply(CacheSessionStatistics statistics) {
        return statistics == null ? (Option) None$.MODULE$
                : (Option) new Some(new Tuple2(statistics.identifiers(), BoxesRunTime.boxToLong(statistics.totalCount())));
    }

    /**
     * Deserialization hands back the shared singleton instead of a second copy.
     */
    private Object readResolve() {
        return MODULE$;
    }

    @Override
    public Object apply(Object identifiers, Object totalCount) {
        return apply((List) identifiers, BoxesRunTime.unboxToLong(totalCount));
    }
}
