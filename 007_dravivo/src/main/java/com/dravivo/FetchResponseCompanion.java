/*
 * A serializable one-argument function object that builds a FetchResponse from an optional object
 * and takes one apart again. Its single instance sits in MODULE$, which the private constructor
 * fills when the static initializer runs.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;

public final class FetchResponseCompanion extends AbstractFunction1 implements Serializable {
    public static FetchResponseCompanion MODULE$;

    static {
        new FetchResponseCompanion();
    }

    public final String toString() {
        return "FetchResponse";
    }

    public FetchResponse create(Option<IDravivoObject> maybeObject) {
        return new FetchResponse(maybeObject);
    }

    public Option<Option<IDravivoObject>> extract(FetchResponse x$0) {
        // A null response gives None; otherwise Some wraps the response's own Option, so
        // Some(None) is a response without an object.
        return (x$0 == null) ? None$.MODULE$ : (Option) new Some(x$0.maybeObject());
    }

    private Object readResolve() {
        return MODULE$;
    }

    public Object apply(Object v1) {
        return create((Option<IDravivoObject>) v1);
    }

    private FetchResponseCompanion() {
        MODULE$ = this;
    }
}
