/*
 * Scala-style companion singleton for ExecuteAction: the static initializer runs the private
 * constructor, which publishes itself as MODULE$; apply builds instances and unapply splits them
 * for pattern matching.
 */
package com.dravivo.core.session;

import com.dravivo.systemwideinterfaces.core.IContext;

import scala.Function0;
import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.Tuple2;

public final class ExecuteAction$ implements Serializable {
    public static ExecuteAction$ MODULE$;

    static {
        new ExecuteAction$();
    }

    @Override
    public final String toString() {
        return "ExecuteAction";
    }

    public <R> ExecuteAction<R> apply(IContext context, Function0<R> function0) {
        return new ExecuteAction<>(context, function0);
    }

    public <R> Option<Tuple2<IContext, Function0<R>>> unapply(ExecuteAction<R> executeAction) {
        // A null argument yields None; otherwise Some of a pair holding the context and the
        // deferred function.
        return executeAction == null ? (Option) None$.MODULE$ : (Option) new Some(new Tuple2(executeAction.context(), executeAction.execute()));
    }

    /**
     * Deserialization returns the existing MODULE$, so only one companion instance exists per
     * loaded class.
     */
    private Object readResolve() {
        return MODULE$;
    }

    private ExecuteAction$() {
        MODULE$ = this;
    }
}
