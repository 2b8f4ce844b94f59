/*
 * A singleton two-argument function object that builds a Remove message from a project UUID and an
 * object identifier and takes it apart again. Its MODULE$ instance is created by the static
 * initializer.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import java.util.UUID;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.Tuple2;
import scala.runtime.AbstractFunction2;

public final class RemoveCompanion extends AbstractFunction2<UUID, IDravivoIdentifier, Remove> implements Serializable {
    public static RemoveCompanion MODULE$;

    static {
        new RemoveCompanion();
    }

    public final String toString() {
        return "Remove";
    }

    public Remove create(UUID projectUUID, IDravivoIdentifier objectID) {
        return new Remove(projectUUID, objectID);
    }

    public Option<Tuple2<UUID, IDravivoIdentifier>> extract(Remove x$0) {
        // Both fields come back as one Tuple2 in constructor order, project id first and object id
        // second; a null message gives None.
        return (x$0 == null) ? None$.MODULE$ : (Option) new Some(new Tuple2(x$0.projectId(), x$0.objectId()));
    }

    private Object readResolve() {
        return MODULE$;
    }

    public Object apply(Object v1, Object v2) {
        return create((UUID) v1, (IDravivoIdentifier) v2);
    }

    private RemoveCompanion() {
        MODULE$ = this;
    }
}
