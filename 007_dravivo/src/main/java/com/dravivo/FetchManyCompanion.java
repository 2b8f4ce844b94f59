/*
 * Single-instance companion for FetchMany, exposed through MODULE$. It creates FetchMany values
 * from a transaction id, a sequence of identifiers and a commit flag, and splits them back into a
 * Tuple3.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import java.util.UUID;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.Tuple3;
import scala.collection.Seq;
import scala.runtime.AbstractFunction3;
import scala.runtime.BoxesRunTime;

public final class FetchManyCompanion extends AbstractFunction3<UUID, Seq<IDravivoIdentifier>, Object, FetchMany> implements Serializable {
	public static FetchManyCompanion MODULE$;

	static {
		new FetchManyCompanion();
	}

	@Override
	public final String toString() {
		return "FetchMany";
	}

	public FetchMany create(
			UUID transactionId, Seq<IDravivoIdentifier> identifiers,
			boolean commit) {
		return new FetchMany(transactionId, identifiers, commit);
	}

	public Option<Tuple3<UUID, Seq<IDravivoIdentifier>, Object>> unapply(
			FetchMany fetchMany) {
		// A null FetchMany yields None; otherwise commit is boxed into the tuple's Object slot.
		return fetchMany == null ? (Option) None$.MODULE$
				: new Some<Tuple3<UUID, Seq<IDravivoIdentifier>, Object>>(new Tuple3<>(fetchMany.transactionId(), fetchMany.identifiers(),
						BoxesRunTime.boxToBoolean(fetchMany.commit())));
	}

	private Object readResolve() {
		return MODULE$;
	}

	public FetchMany apply(UUID v1, Seq<IDravivoIdentifier> v2, Object v3) {
		// unboxToBoolean turns the Object argument back into the commit flag that create expects.
		return create(v1, v2,
				BoxesRunTime.unboxToBoolean(v3));
	}

	private FetchManyCompanion() {
		MODULE$ = this;
	}
}
