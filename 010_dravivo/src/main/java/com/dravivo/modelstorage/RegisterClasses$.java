/*
 * Singleton companion for RegisterClasses, usable as a Scala one-argument function that takes an
 * immutable map from name to ModelElement subclass and wraps it in a new RegisterClasses.
 */
package com.dravivo.modelstorage;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.collection.immutable.Map;
import scala.runtime.AbstractFunction1;

/**
 * Companion object of the RegisterClasses case class.
 */
public  final class RegisterClasses$ extends AbstractFunction1<Map<String,Class<? extends ModelElement>>,RegisterClasses> implements Serializable {

    /** MODULE$ static reference to the singleton instance. */
    public static RegisterClasses$ MODULE$;

    static {
        new RegisterClasses$();
    }

    private  RegisterClasses$() {
        super();
        MODULE$ = this;
    }

    @Override
    public final String toString() {
        return "RegisterClasses";
    }

    @Override
    public RegisterClasses apply(final Map<String,Class<? extends ModelElement>> classes) {
    	return new RegisterClasses(classes);
    }

    /**
     * Gives the wrapped map in Some, or None for a null argument, so a pattern match on null never
     * succeeds.
     */
    @SuppressWarnings("unchecked")
    public Option<Map<String,Class<? extends ModelElement>>> unapply(final RegisterClasses registerClasses) {
		Option<Map<String,Class<? extends ModelElement>>> option;
		if (registerClasses == null) {
			option = (Option) None$.MODULE$;
		} else {
			option = new Some<Map<String,Class<? extends ModelElement>>>(registerClasses.classes());
		}
		return option;
	}

    /**
     * Deserialisation returns the existing singleton, so only one instance is ever in use.
     */
    private Object readResolve() {
        return MODULE$;
    }
}
