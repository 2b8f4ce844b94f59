/*
 * Scala function that turns a list of identifiers into one comma-joined string of their long
 * values; ObjectCommitter.toIdentifierStrings maps it over an optional list. apply maps each
 * element through the inner IdentifierToLong and then joins the results with mkString.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import scala.Serializable;
import scala.collection.TraversableOnce;
import scala.collection.immutable.List;
import scala.collection.immutable.List$;
import scala.runtime.AbstractFunction1;

/*
 * Turns a list of identifiers into a comma separated string of their numeric ids.
 */
public final class IdListToString extends AbstractFunction1<scala.collection.immutable.List<IDravivoIdentifier>, String> implements Serializable {

	public IdListToString(MemberChangeHandler handler) {
	}

	@Override
	public final String apply(scala.collection.immutable.List<IDravivoIdentifier> value) {
		IdentifierToLong mapIdentifier = new IdentifierToLong();
		// Identifiers whose longs are 5 and 9 give "5,9"; an empty list gives the empty string.
		return ((TraversableOnce) value.map(mapIdentifier, List$.MODULE$.canBuildFrom())).mkString(",");
	}

	public final String toIdString(scala.collection.immutable.List<IDravivoIdentifier> identifiers) {
		return this.apply(identifiers);
	}

	/**
	 * Boxes each identifier to its long value so that mkString can print it.
	 */
	private final class IdentifierToLong extends AbstractFunction1<IDravivoIdentifier, Object> implements Serializable {

		@Override
		public final Object apply(IDravivoIdentifier identifier) {
			return asLong(identifier);
		}

		public final long asLong(IDravivoIdentifier identifier) {
			return identifier.toLong();
		}
	}
}
