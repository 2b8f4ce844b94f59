/*
 * A singleton function object that wraps a project UUID in a GetMxIds message and unwraps it
 * again. The static initializer creates it, and the constructor publishes it in MODULE$.
 */
package com.dravivo;

import java.util.UUID;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;

public final class GetMxIdsCompanion extends AbstractFunction1<UUID, GetMxIds> implements Serializable {
    public static GetMxIdsCompanion MODULE$;

    static {
        new GetMxIdsCompanion();
    }

    public final String toString() {
        return "GetMxIds";
    }

    public GetMxIds create(UUID projectId) {
        return new GetMxIds(projectId);
    }

    public Option<UUID> extract(GetMxIds x$0) {
        return (x$0 == null) ? None$.MODULE$ : (Option) new Some(x$0.projectId());
    }

    private Object readResolve() {
        return MODULE$;
    }

    /**
     * This is the untyped Function1 entry point. A non-UUID argument throws ClassCastException,
     * while null passes through to create.
     */
    public Object apply(Object v1) {
        return create((UUID) v1);
    }

    private GetMxIdsCompanion() {
        MODULE$ = this;
    }
}
