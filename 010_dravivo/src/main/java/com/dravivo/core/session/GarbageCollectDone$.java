/*
 * Singleton companion for GarbageCollectDone. Because it extends AbstractFunction1, it can be
 * passed as a one-argument function from a session to a message. The static initializer creates
 * the instance, the constructor publishes it in MODULE$, apply builds the message, and readResolve
 * returns the same instance after deserialization.
 */
package com.dravivo.core.session;

import com.dravivo.systemwideinterfaces.core.ISession;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;

public final class GarbageCollectDone$ extends AbstractFunction1<ISession, GarbageCollectDone> implements Serializable
{
    public static GarbageCollectDone$ MODULE$;
    
    static {
        new GarbageCollectDone$();
    }
    
	@Override
	public final String toString() {
		 return "GarbageCollectDone";
	}
    
    @Override
    public GarbageCollectDone apply(final ISession s) {
        return new GarbageCollectDone(s);
    }
    
    /**
     * Returns None for a null message, otherwise Some wrapping its session.
     */
    public Option<ISession> unapply(final GarbageCollectDone done) {
        return (Option<ISession>)((done == null) ? None$.MODULE$ : new Some((Object)done.session()));
    }
    
    private Object readResolve() {
        return GarbageCollectDone$.MODULE$;
    }
    
    private GarbageCollectDone$() {
        MODULE$ = this;
    }
}
