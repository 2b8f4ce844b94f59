/*
 * Singleton event that signals a debugging session takeover, with no fields. createEventObject
 * matches it by reference, so readResolve keeps exactly one instance even across serialization.
 * The Product members describe a zero-element product.
 */
package com.dravivo.modules.microflowengine.debugger.internal;

import scala.Product;
import scala.Product$class;
import scala.Serializable;
import scala.collection.Iterator;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;

public final class SessionTakeoverEvent$ extends Event implements Product, Serializable {

public static SessionTakeoverEvent$ MODULE$ = null;

    static {
        new SessionTakeoverEvent$();
    }
    
    public String productPrefix() {
        return "SessionTakeoverEvent";
    }
    
    public int productArity() {
        return 0;
    }
    
    public Object productElement(int index) {
        // With no elements, every index is out of range.
        throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(index).toString());
    }
    
    public Iterator<Object> productIterator() {
        return ScalaRunTime$.MODULE$.typedProductIterator(this);
    }
    
    public boolean canEqual(Object other) {
        return other instanceof SessionTakeoverEvent$;
    }
    
    public int hashCode() {
        // A fixed constant, so the one instance always reports the same hash.
        return -360553815;
    }
    
    public String toString() {
        return "SessionTakeoverEvent";
    }
    /**
     * Returns MODULE$ so that the == check in createEventObject still matches after
     * deserialization.
     */
    private Object readResolve() {
        return MODULE$;
    }

    private SessionTakeoverEvent$() {
        MODULE$ = this;
        Product$class.$init$(this);
    }
}
