/*
 * Scala function that turns a list of object identifiers into a comma-separated string of their
 * numeric values. The nested mapper converts each identifier to a boxed long, and mkString then
 * joins the results.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import scala.Serializable;
import scala.collection.TraversableOnce;
import scala.collection.immutable.List;
import scala.collection.immutable.List$;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

public final class IdListJoiner
		extends
			AbstractFunction1<List<IDravivoIdentifier>, java.lang.String>
		implements
			Serializable {

	public static final long serialVersionUID = 0;

	public final java.lang.String toIdString(final List<IDravivoIdentifier> ids) {
		// Order is kept: identifiers 12 and 34 give "12,34", and an empty list gives an empty
		// string.
		return ((TraversableOnce) ((scala.collection.TraversableLike) ids)
				.map(new IdToLongMapper(this), List$.MODULE$.canBuildFrom()))
				.mkString(",");
	}

	@Override
	public final java.lang.String apply(final List<IDravivoIdentifier> v1) {
		return toIdString((List<IDravivoIdentifier>) v1);
	}

	public IdListJoiner(final ObjectValueHelper outer) {
		super();
	}

	final class IdToLongMapper
			extends
				AbstractFunction1<IDravivoIdentifier, java.lang.Object>
			implements
				Serializable {

		public static final long serialVersionUID = 0;

		public final long toLongId(final IDravivoIdentifier id) {
			return id.toLong();
		}

		@Override
		public final java.lang.Object apply(final IDravivoIdentifier v1) {
			// Boxed because the generic Scala function type returns Object.
			return BoxesRunTime.boxToLong(toLongId((IDravivoIdentifier) v1));
		}

		public IdToLongMapper(final IdListJoiner outer) {
			super();
		}
	}

}
