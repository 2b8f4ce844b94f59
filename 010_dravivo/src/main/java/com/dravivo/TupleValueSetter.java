/*
 * Scala function that writes one (attribute name, value) pair into a fixed object through the
 * captured context. Pairs shaped like those ValueTupleMapper builds can be written back with it,
 * for example through foreach.
 */
package com.dravivo;

import com.dravivo.core.objectmanagement.DravivoObject;
import com.dravivo.systemwideinterfaces.core.IContext;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

public final class TupleValueSetter
		extends
			AbstractFunction1<Tuple2<String, java.lang.Object>, BoxedUnit>
		implements
			Serializable {

	public static final long serialVersionUID = 0;

	private final IContext context;

	private final DravivoObject object;

	public final void setTupleValue(final Tuple2<String, java.lang.Object> attr) {
		Tuple2 pair = attr;
		// A null pair is not matched and throws scala.MatchError; a pair holding a null value is
		// still written.
		if (pair != null) {
			String attributeName = (String) pair._1();
			java.lang.Object value = pair._2();

			this.object.setValue(this.context, attributeName, value, false);
			BoxedUnit unit = BoxedUnit.UNIT;
			return;
		}
		throw new MatchError(pair);
	}

	@Override
	public final BoxedUnit apply(final Tuple2<String, java.lang.Object> v1) {
		setTupleValue((Tuple2<String, java.lang.Object>) v1);
		return BoxedUnit.UNIT;
	}

	public TupleValueSetter(final ObjectValueHelper outer,
			final IContext context,
			final DravivoObject object) {
		super();
		this.context = context;
		this.object = object;
	}
}
