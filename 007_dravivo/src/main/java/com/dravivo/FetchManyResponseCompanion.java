/*
 * Single-instance companion for FetchManyResponse, held in MODULE$, that wraps an optional list of
 * objects into a response and unwraps it again.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.List;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;

public final class FetchManyResponseCompanion extends AbstractFunction1<Option<List<IDravivoObject>>, FetchManyResponse> implements Serializable {
	public static FetchManyResponseCompanion MODULE$;

	static {
		new FetchManyResponseCompanion();
	}

	@Override
	public final String toString() {
		return "FetchManyResponse";
	}

	public FetchManyResponse create(Option<List<IDravivoObject>> value) {
		return new FetchManyResponse(value);
	}

	public Option<Option<List<IDravivoObject>>> unapply(
			FetchManyResponse response) {
		// A null response gives None, and a non-null one gives Some of its value, which is itself
		// an Option, so the outer and inner layers are checked separately.
		return response == null ? (Option) None$.MODULE$ : new Some<Option<List<IDravivoObject>>>(response.value());
	}

	private Object readResolve() {
		return MODULE$;
	}

	@Override
	@SuppressWarnings("unchecked")
	public FetchManyResponse apply(Option<List<IDravivoObject>> v1) {
		return create(v1);
	}

	private FetchManyResponseCompanion() {
		MODULE$ = this;
	}
}
