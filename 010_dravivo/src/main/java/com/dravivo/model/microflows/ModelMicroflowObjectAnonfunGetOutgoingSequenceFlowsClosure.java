/*
 * Predicate, written as a Scala one-argument function, that is true when a sequence flow's origin
 * is one fixed microflow object. The generic apply casts its argument to ModelSequenceFlow and
 * boxes the typed result for Scala collection code.
 */
package com.dravivo.model.microflows;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

  public final class ModelMicroflowObjectAnonfunGetOutgoingSequenceFlowsClosure extends scala.runtime.AbstractFunction1<ModelSequenceFlow, Object> implements Serializable {
    public static final long serialVersionUID = 0L;
    private final ModelMicroflowObject microflowObject;

    // true if the flow starts at the enclosing microflow object
    public final boolean apply(final ModelSequenceFlow flow) {
      boolean startsHere;
      final ModelMicroflowObject originPointer = flow.getOriginPointer();
      final ModelMicroflowObject microflowObject = this.microflowObject;
      // A null origin would match only a null object, which the constructor refuses, so such flows
      // give false; otherwise equals decides.
      startsHere = (originPointer == null) ? (microflowObject == null) : originPointer.equals(microflowObject);
      return startsHere;
    }

    @Override
    public final Object apply(final Object v1) {
      return BoxesRunTime.boxToBoolean(this.apply(((ModelSequenceFlow) v1)));
    }

    public  ModelMicroflowObjectAnonfunGetOutgoingSequenceFlowsClosure(final ModelMicroflowObject microflowObject) {
      super();
      if (microflowObject == null) {
        throw new NullPointerException();
      }
      this.microflowObject = microflowObject;
    }
  }
