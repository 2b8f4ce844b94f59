/*
 * Singleton event that signals that debugging should stop, with no fields. createEventObject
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

public final class StopDebuggingEvent$ extends Event implements Product, Serializable {

public static StopDebuggingEvent$ MODULE$ = null;

    static {
        new StopDebuggingEvent$();
    }
    
    public String productPrefix() {
        return "StopDebuggingEvent";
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
        return other instanceof StopDebuggingEvent$;
    }
    
    public int hashCode() {
        // A fixed constant, so the one instance always reports the same hash.
        return 2026466574;
    }
    
    public String toString() {
        return "StopDebuggingEvent";
    }
    /**
     * Returns MODULE$ so that the == check in createEventObject still matches after
     * deserialization.
     */
    private Object readResolve() {
        return MODULE$;
    }

    private StopDebuggingEvent$() {
        MODULE$ = this;
        Product$class.$init$(this);
    }
}
