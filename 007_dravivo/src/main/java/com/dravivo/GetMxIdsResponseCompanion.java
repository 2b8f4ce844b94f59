/*
 * A singleton function object that builds a GetMxIdsResponse from an optional list of identifiers
 * and unwraps one again. It follows the same MODULE$ pattern as the other companions.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import java.util.List;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;

public final class GetMxIdsResponseCompanion extends AbstractFunction1<Option<List<IDravivoIdentifier>>, GetMxIdsResponse> implements Serializable {
    public static GetMxIdsResponseCompanion MODULE$;

    static {
        new GetMxIdsResponseCompanion();
    }

    public final String toString() {
        return "GetMxIdsResponse";
    }

    public GetMxIdsResponse create(Option<List<IDravivoIdentifier>> ids) {
        return new GetMxIdsResponse(ids);
    }

    public Option<Option<List<IDravivoIdentifier>>> extract(GetMxIdsResponse x$0) {
        // A null response gives None; otherwise Some wraps the response's Option of ids, so
        // Some(None) is a response that carries no list.
        return (x$0 == null) ? None$.MODULE$ : (Option) new Some(x$0.ids());
    }

    /**
     * Deserialization hands back the existing MODULE$ rather than a second instance, which keeps
     * the object a singleton.
     */
    private Object readResolve() {
        return MODULE$;
    }

    public Object apply(Object v1) {
        return create((Option<List<IDravivoIdentifier>>) v1);
    }

    private GetMxIdsResponseCompanion() {
        MODULE$ = this;
    }
}
