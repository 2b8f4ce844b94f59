/*
 * Companion function object for PausedMicroflowEvent, following Scala's apply/unapply pattern:
 * apply wraps a paused microflow in a new event, and unapply takes it back out.
 */
package com.dravivo.modules.microflowengine.debugger.internal;

import com.dravivo.modules.microflowengine.debugger.PausedMicroflow;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;

public final class PausedMicroflowEvent$ extends AbstractFunction1<PausedMicroflow,PausedMicroflowEvent> implements Serializable {

    public static PausedMicroflowEvent$ MODULE$ = null;

    static {
        new PausedMicroflowEvent$();
    }
    
    public final String toString() {
        return "PausedMicroflowEvent";
    }
    
    public PausedMicroflowEvent apply(PausedMicroflow pausedMicroflow) {
        return new PausedMicroflowEvent(pausedMicroflow);
    }

    public Option<PausedMicroflow> unapply(PausedMicroflowEvent event) {
        // A null event gives None; any other event gives Some of its paused microflow.
        return (Option)(event == null ? (Option) None$.MODULE$ : new Some(event.pausedMicroflow()));
    }
    
    /**
     * Deserialization returns the existing singleton instead of a copy.
     */
    private Object readResolve() {
        return MODULE$;
    }

    private PausedMicroflowEvent$() {
        MODULE$ = this;
    }
}
