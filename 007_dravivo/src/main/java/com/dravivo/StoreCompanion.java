/*
 * A singleton two-argument function object that builds a Store message from a project UUID and an
 * object and takes it apart again. Its MODULE$ instance is created by the static initializer.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.UUID;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.Tuple2;
import scala.runtime.AbstractFunction2;

public final class StoreCompanion extends AbstractFunction2<UUID, IDravivoObject, Store> implements Serializable {
    public static StoreCompanion MODULE$;

    static {
        new StoreCompanion();
    }

    public final String toString() {
        return "Store";
    }

    public Store create(UUID projectId, IDravivoObject object) {
        return new Store(projectId, object);
    }

    public Option<Tuple2<UUID, IDravivoObject>> extract(Store x$0) {
        return (x$0 == null) ? None$.MODULE$ : (Option) new Some(new Tuple2(x$0.projectId(), x$0.dravivoObject()));
    }

    private Object readResolve() {
        return MODULE$;
    }

    public Object apply(Object v1, Object v2) {
        // This is the untyped Function2 entry point. Both arguments are cast in order before
        // create runs, so wrong types throw ClassCastException.
        return create((UUID) v1, (IDravivoObject) v2);
    }

    private StoreCompanion() {
        MODULE$ = this;
    }
}
