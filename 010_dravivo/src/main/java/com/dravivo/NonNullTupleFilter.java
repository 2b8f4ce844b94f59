package com.dravivo;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

/**
 * A predicate that keeps non-null pairs; it does not check the value inside the pair, so a pair
 * holding a null value still passes.
 */
public final class NonNullTupleFilter
		extends
			AbstractFunction1<Tuple2<String, java.lang.Object>, java.lang.Object>
		implements
			Serializable {

	public static final long serialVersionUID = 0;

	public final boolean isPresent(final Tuple2<String, java.lang.Object> t) {
		return t != null;
	}

	@Override
	public final java.lang.Object apply(final java.lang.Object v1) {
		return BoxesRunTime.boxToBoolean(isPresent((Tuple2<String, java.lang.Object>) v1));
	}

	public NonNullTupleFilter(final ObjectValueHelper outer) {
		super();
	}
}
