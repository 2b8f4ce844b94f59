/*
 * Predicate, written as a Scala one-argument function, that is true when a sequence flow's
 * destination is one fixed microflow object. The generic apply casts its argument to
 * ModelSequenceFlow and boxes the typed result, so Scala collection code can call it.
 */
package com.dravivo.model.microflows;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

  public final class ModelMicroflowObjectAnonfunGetIncomingSequenceFlowsClosure extends scala.runtime.AbstractFunction1<ModelSequenceFlow, Object> implements Serializable {
    public static final long serialVersionUID = 0L;
    private final ModelMicroflowObject microflowObject;

    // true if the flow ends at the enclosing microflow object
    public final boolean apply(final ModelSequenceFlow flow) {
      boolean endsHere;
      final ModelMicroflowObject destinationPointer = flow.getDestinationPointer();
      final ModelMicroflowObject microflowObject = this.microflowObject;
      // A null destination would match only a null object, which the constructor refuses, so such
      // flows give false; otherwise equals decides.
      endsHere = (destinationPointer == null) ? (microflowObject == null) : destinationPointer.equals(microflowObject);
      return endsHere;
    }

    @Override
    public final Object apply(final Object v1) {
      return BoxesRunTime.boxToBoolean(this.apply(((ModelSequenceFlow) v1)));
    }

    public  ModelMicroflowObjectAnonfunGetIncomingSequenceFlowsClosure(final ModelMicroflowObject microflowObject) {
      super();
      if (microflowObject == null) {
        throw new NullPointerException();
      }
      this.microflowObject = microflowObject;
    }
  }
