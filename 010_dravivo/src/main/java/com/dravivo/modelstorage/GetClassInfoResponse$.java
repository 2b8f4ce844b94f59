/*
 * Singleton companion for GetClassInfoResponse, usable as a Scala one-argument function that turns
 * an optional ClassInfo into a response, with unapply for pattern matching.
 */
package com.dravivo.modelstorage;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;

public  final class GetClassInfoResponse$ extends AbstractFunction1<Option<ClassInfo>, GetClassInfoResponse> implements Serializable {

    /** MODULE$ static reference to the singleton instance. */
    public static GetClassInfoResponse$ MODULE$;

    static {
        new GetClassInfoResponse$();
    }

    private  GetClassInfoResponse$() {
        super();
        MODULE$ = this;
    }

    @Override
    public final String toString() {
        return "GetClassInfoResponse";
    }

    @Override
    public GetClassInfoResponse apply(final Option<ClassInfo> classInfo) {
    	return new GetClassInfoResponse(classInfo);
    }

    /**
     * The result nests two Options: None means the response itself was null, and Some(None) means
     * a response that carries no ClassInfo.
     */
    @SuppressWarnings("unchecked")
    public Option<Option<ClassInfo>> unapply(final GetClassInfoResponse response) {
		Option<Option<ClassInfo>> option;
		if (response == null) {
			option = (Option) None$.MODULE$;
		} else {
			option = new Some<Option<ClassInfo>>(response.classInfo());
		}
		return option;
    }

    /**
     * Keeps the singleton unique across deserialisation.
     */
    private Object readResolve() {
        return MODULE$;
    }
}
