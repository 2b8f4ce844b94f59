package com.dravivo;

import java.util.UUID;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

/**
 * A predicate that keeps non-null pairs; it does not check the value inside the pair, so a pair
 * holding a null value still passes. Used for (name, value) pairs of an object and for
 * (guid, index) pairs, where insertIndex would throw a MatchError on a null pair.
 */
public final class NonNullTupleFilter
		extends
			AbstractFunction1<java.lang.Object, java.lang.Object>
		implements
			Serializable {

	public static final long serialVersionUID = 0;

	public final boolean isPresent(final Tuple2<String, java.lang.Object> t) {
		return t != null;
	}

	public final boolean isNonNull(Tuple2<UUID, Object> tuple) {
		boolean nonNull;
		if(tuple != null) {
			nonNull = true;
		} else {
			nonNull = false;
		}

		// The result is exactly whether the tuple is non-null.
		return nonNull;
	}

	@Override
	public final java.lang.Object apply(final java.lang.Object v1) {
		return BoxesRunTime.boxToBoolean(isPresent((Tuple2<String, java.lang.Object>) v1));
	}

	public NonNullTupleFilter(final java.lang.Object outer) {
		super();
	}

	public NonNullTupleFilter() {
		super();
	}
}
