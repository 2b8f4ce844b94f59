/*
 * Singleton companion for GetClassInfo that acts as a Scala one-argument function. apply wraps a
 * qualified name in a new GetClassInfo, and unapply, used in pattern matching, gives Some of that
 * name, or None for null.
 */
package com.dravivo.modelstorage;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;

/**
 * Companion object of the GetClassInfo case class.
 */
public  final class GetClassInfo$ extends AbstractFunction1<String, GetClassInfo> implements Serializable {

    /** MODULE$ static reference to the singleton instance. */
    public static GetClassInfo$ MODULE$;

    static {
        new GetClassInfo$();
    }

    private  GetClassInfo$() {
        super();
        MODULE$ = this;
    }

    @Override
    public final String toString() {
        return "GetClassInfo";
    }

    @Override
    public GetClassInfo apply(final String qualifiedName) {
    	return new GetClassInfo(qualifiedName);
    }

    @SuppressWarnings("unchecked")
    public Option<String> unapply(final GetClassInfo info) {
		Option<String> option;
		if (info == null) {
			option = (Option) None$.MODULE$;
		} else {
			option = new Some<String>(info.qualifiedName());
		}
		return option;
    }

    /**
     * Deserialisation hands back the existing singleton instead of a second copy.
     */
    private Object readResolve() {
        return MODULE$;
    }
}
