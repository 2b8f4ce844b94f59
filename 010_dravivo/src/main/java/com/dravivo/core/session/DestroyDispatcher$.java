/*
 * Singleton factory and extractor for DestroyDispatcher, in Scala companion-object form. The
 * static initializer creates the only instance, and the constructor stores it in MODULE$. apply
 * wraps a session, unapply returns it as an Option, and readResolve stops deserialization from
 * producing a second instance.
 */
package com.dravivo.core.session;

import com.dravivo.systemwideinterfaces.core.ISession;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;

public final class DestroyDispatcher$ extends AbstractFunction1<ISession, DestroyDispatcher> implements Serializable
{
    public static DestroyDispatcher$ MODULE$;
    
    static {
        new DestroyDispatcher$();
    }
    
	@Override
	public final String toString() {
		 return "DestroyDispatcher";
	}
	
    @Override
    public DestroyDispatcher apply(final ISession s) {
        return new DestroyDispatcher(s);
    }
    
    public Option<ISession> unapply(final DestroyDispatcher dispatcher) {
        return (Option<ISession>)((dispatcher == null) ? None$.MODULE$ : new Some((Object)dispatcher.session()));
    }
    
    private Object readResolve() {
        return DestroyDispatcher$.MODULE$;
    }
    
    private DestroyDispatcher$() {
        MODULE$ = this;
    }
}
