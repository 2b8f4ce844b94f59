/*
 * Acts as the Scala companion object for StartGarbageCollect: the static initializer runs the
 * private constructor, which publishes the single instance in MODULE$. apply wraps a session UUID
 * in a new message and unapply extracts it, giving None for null.
 */
package com.dravivo.core.session;

import java.util.UUID;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;

public final  class StartGarbageCollect$
extends AbstractFunction1<UUID, StartGarbageCollect>
implements Serializable {
    public static StartGarbageCollect$ MODULE$;

    static {
        new StartGarbageCollect$();
    }

    private StartGarbageCollect$() {
        MODULE$ = this;
    }

    @Override
    public final String toString() {
        return "StartGarbageCollect";
    }

    @Override
    public StartGarbageCollect apply(UUID id) {
        return new StartGarbageCollect(id);
    }

    public Option<UUID> unapply(StartGarbageCollect collect) {
        return collect == null ? (Option) None$.MODULE$ : new Some<UUID>(collect.sessionId());
    }

    /**
     * Deserialization returns MODULE$ instead of a second instance.
     */
    private Object readResolve() {
        return MODULE$;
    }
}
