/*
 * Acts as the companion object for Fetch: a single instance, held in MODULE$, that builds Fetch
 * values and takes them apart for pattern matching. The boolean commit flag travels as a boxed
 * Object because the function's third type parameter is Object.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import java.util.UUID;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.Tuple3;
import scala.runtime.AbstractFunction3;
import scala.runtime.BoxesRunTime;

public final class FetchCompanion extends AbstractFunction3<UUID, IDravivoIdentifier, Object, Fetch> implements Serializable {
	public static FetchCompanion MODULE$;

	static {
		// The static initializer runs the private constructor, which stores the instance in
		// MODULE$.
		new FetchCompanion();
	}

	@Override
	public final String toString() {
		return "Fetch";
	}

	public Fetch create(UUID transactionId, IDravivoIdentifier identifier,
			boolean commit) {
		return new Fetch(transactionId, identifier, commit);
	}

	public Option<Tuple3<UUID, IDravivoIdentifier, Object>> unapply(
			Fetch fetch) {
		return fetch == null ? (Option) None$.MODULE$ : new Some<Tuple3<UUID, IDravivoIdentifier, Object>>(
				new Tuple3<UUID, IDravivoIdentifier, Object>(fetch.transactionId(), fetch.identifier(),
						BoxesRunTime.boxToBoolean(fetch.commit())));
	}

	/**
	 * Deserialization returns the existing singleton instead of a second copy.
	 */
	private Object readResolve() {
		return MODULE$;
	}

	@Override
	public Fetch apply(UUID v1, IDravivoIdentifier v2, Object v3) {
		return create(v1, v2,
				BoxesRunTime.unboxToBoolean(v3));
	}

	private FetchCompanion() {
		MODULE$ = this;
	}
}
