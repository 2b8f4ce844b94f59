/*
 * Singleton factory and extractor for CurrentSQLCommand values pairing an int index with a command
 * string. The static initializer builds the one instance, whose constructor stores itself in
 * MODULE$. readResolve returns that instance, so deserialization yields the same singleton. The
 * generic two-argument apply unboxes its arguments and delegates to the typed apply.
 */
package com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.Tuple2;
import scala.runtime.AbstractFunction2;
import scala.runtime.BoxesRunTime;

public final class CurrentSQLCommand$ extends AbstractFunction2<Object, String, CurrentSQLCommand> implements Serializable {
    public static CurrentSQLCommand$ MODULE$;


    static
    {
        new CurrentSQLCommand$();
    }


    private CurrentSQLCommand$()
    {
        MODULE$ = this;
    }


    @Override
    public final String toString()
    {
        return "CurrentSQLCommand";
    }


    public CurrentSQLCommand apply(int index, String command)
    {
        return new CurrentSQLCommand(index, command);
    }


    public Option<Tuple2<Object, String>> unapply(CurrentSQLCommand command)
    {
        // A null command yields None instead of failing; otherwise the index is boxed so it can
        // sit in a Tuple2 with the command.
        return command == null ? (Option) (None$.MODULE$) : new Some(new Tuple2(BoxesRunTime.boxToInteger(command.index()), command.command()));
    }


    private Object readResolve()
    {
        return MODULE$;
    }


    @Override
    public Object apply(Object v1, Object v2)
    {
        return apply(BoxesRunTime.unboxToInt(v1), (String) v2);
    }
}
