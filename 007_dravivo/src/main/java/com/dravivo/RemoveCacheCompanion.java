/*
 * A singleton function object that wraps a project UUID in a RemoveCache message and unwraps it
 * again. Its MODULE$ instance is created by the static initializer.
 */
package com.dravivo;

import java.util.UUID;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;

public final class RemoveCacheCompanion extends AbstractFunction1<UUID, RemoveCache> implements Serializable {
    public static RemoveCacheCompanion MODULE$;

    static {
        new RemoveCacheCompanion();
    }

    public final String toString() {
        return "RemoveCache";
    }

    public RemoveCache create(UUID projectID) {
        return new RemoveCache(projectID);
    }

    public Option<UUID> extract(RemoveCache x$0) {
        // A null message gives None; otherwise the result is Some of the project id.
        return (x$0 == null) ? None$.MODULE$ : (Option) new Some(x$0.projectId());
    }

    private Object readResolve() {
        return MODULE$;
    }

    public Object apply(Object v1) {
        return create((UUID) v1);
    }

    private RemoveCacheCompanion() {
        MODULE$ = this;
    }
}
