/*
 * Scala function that writes one name/value pair onto the object through the given context;
 * commitObject uses it with the sudo context to restore snapshot values after a failed validation.
 */
package com.dravivo;

import com.dravivo.core.objectmanagement.DravivoObject;
import com.dravivo.systemwideinterfaces.core.IContext;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

/*
 * Writes a name/value pair back to the object.
 */
public final class ValueSetter extends AbstractFunction1<Tuple2<String, Object>,BoxedUnit> implements Serializable {

    private final IContext context;
    private final DravivoObject object;

    public ValueSetter(MemberChangeHandler handler, IContext context, DravivoObject object) {
        this.context = context;
        this.object = object;
    }

    @Override
    public final BoxedUnit apply(Tuple2<String, Object> m) {
        
        setValue(m);
        return BoxedUnit.UNIT;
    }

    public final void setValue(Tuple2<String, Object> m) {
        // A null pair throws MatchError; commitObject drops null pairs with NonNullFilter before
        // calling this.
        if (m == null) {
        	throw new MatchError(m);
        }

        String name = (String) m._1();
        Object value = m._2();
        object.setValue(context, name, value, false);

    }
}
