/*
 * Shared behaviour for microflow objects: locating the microflow that contains an object and
 * picking out the sequence flows that end or start at it. Both flow queries first find the
 * enclosing microflow, then filter its full sequence-flow list by destination or origin.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;

import java.util.List;

import scala.collection.JavaConverters$;
import scala.collection.TraversableLike;
import scala.collection.mutable.Buffer;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

public abstract class ModelMicroflowObject$class {

    /**
     * Walks up the container chain starting with the given element itself, so a ModelMicroflowBase
     * returns itself; the loop's only exit is finding one, so the element must sit inside a
     * microflow.
     */
    private static ModelMicroflowBase findModelerMicroflow(ModelMicroflowObject object, ModelElement parent) {
        while(true) {
            ModelElement element = parent;
            if (element instanceof ModelMicroflowBase) {
                ModelMicroflowBase micro = (ModelMicroflowBase)element;
                return micro;
            }

            parent = parent.getContainer();
        }
    }

    public static ModelMicroflowBase modelerMicroflow(ModelMicroflowObject object) {
        return findModelerMicroflow(object, object);
    }

    public static List<ModelSequenceFlow> getIncomingSequenceFlows(final ModelMicroflowObject object) {
        return (List<ModelSequenceFlow>) JavaConverters$.MODULE$.bufferAsJavaListConverter((Buffer) ((TraversableLike) JavaConverters$.MODULE$.asScalaBufferConverter(object.modelerMicroflow().getSequenceFlows()).asScala()).filter(new AbstractFunction1<ModelSequenceFlow, Object>() {

            // Flows whose destination is this object count as incoming; the null check lets a flow
            // with no destination match only a null object.
            public final boolean apply(ModelSequenceFlow seqFlow) {
                ModelMicroflowObject tempObject = seqFlow.getDestinationPointer();
                return (tempObject == null ? object == null : tempObject.equals(object));
            }

            @Override
            public final Object apply(Object v1) {
                // Bridge for the generic Function1 interface: boxes the typed result so Scala's
                // filter can use it.
                return BoxesRunTime.boxToBoolean(apply((ModelSequenceFlow) v1));
            }
        })).asJava();
    }

    public static List<ModelSequenceFlow> getOutgoingSequenceFlows(final ModelMicroflowObject object) {
        return (List<ModelSequenceFlow>) JavaConverters$.MODULE$.bufferAsJavaListConverter((Buffer) ((TraversableLike) JavaConverters$.MODULE$.asScalaBufferConverter(object.modelerMicroflow().getSequenceFlows()).asScala()).filter(new AbstractFunction1<ModelSequenceFlow, Object>() {

            public final boolean apply(ModelSequenceFlow seqFlow) {
                // Same test as the incoming query but against the origin, so a flow from an object
                // to itself appears in both lists.
                ModelMicroflowObject tempObject = seqFlow.getOriginPointer();
                return (tempObject == null ? object == null : tempObject.equals(object));
            }

            @Override
            public final Object apply(Object v1) {
                return BoxesRunTime.boxToBoolean(apply((ModelSequenceFlow) v1));
            }
        })).asJava();
    }

    public static void $init$(ModelMicroflowObject modelMicroflowObject) {
    }
}
