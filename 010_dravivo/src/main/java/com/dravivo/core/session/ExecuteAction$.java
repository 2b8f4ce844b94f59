/*
 * Singleton companion for ExecuteAction in Scala's MODULE$ form, created once by the static
 * initializer. apply wraps a dispatchable action. unapply returns None for a null argument and
 * Some of the action otherwise. readResolve returns the existing instance after deserialization.
 * Unlike DestroyDispatcher$, it is not a Function1.
 */
package com.dravivo.core.session;

import com.dravivo.systemwideinterfaces.core.IDispatchableAction;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;

public final class ExecuteAction$ implements Serializable
{
    public static ExecuteAction$ MODULE$;
    
    static {
        new ExecuteAction$();
    }
    
	@Override
	public final String toString() {
		 return "ExecuteAction";
	}
  
    public <R> ExecuteAction<R> apply(final IDispatchableAction<R> action) {
        return new ExecuteAction<R>(action);
    }
    
    public <R> Option<IDispatchableAction<R>> unapply(final ExecuteAction<R> action) {
        return (Option<IDispatchableAction<R>>)((action == null) ? None$.MODULE$ : new Some((Object)action.action()));
    }
    
    private Object readResolve() {
        return ExecuteAction$.MODULE$;
    }
    
    private ExecuteAction$() {
        MODULE$ = this;
    }
}
