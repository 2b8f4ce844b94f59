/*
 * Singleton companion for ExecuteActionResponse. The static initializer builds the one instance,
 * which the private constructor registers in MODULE$. apply wraps a result of any type, unapply
 * returns None for a null response and Some of its result otherwise, and readResolve keeps the
 * singleton across deserialization.
 */
package com.dravivo.core.session;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;

public final class ExecuteActionResponse$ implements Serializable
{
    public static ExecuteActionResponse$ MODULE$;
    
    static {
        new ExecuteActionResponse$();
    }
    
	@Override
	public final String toString() {
		 return "ExecuteActionResponse";
	}
    
    public <R> ExecuteActionResponse<R> apply(final R result) {
        return new ExecuteActionResponse<R>(result);
    }
    
    public <R> Option<R> unapply(final ExecuteActionResponse<R> response) {
        return (Option<R>)((response == null) ? None$.MODULE$ : new Some((Object)response.result()));
    }
    
    private Object readResolve() {
        return ExecuteActionResponse$.MODULE$;
    }
    
    private ExecuteActionResponse$() {
        MODULE$ = this;
    }
}
