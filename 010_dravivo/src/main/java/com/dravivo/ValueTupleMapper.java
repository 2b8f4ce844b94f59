/*
 * Scala function that reads an attribute's current value from a fixed object and returns it paired
 * with the attribute's name.
 */
package com.dravivo;

import com.dravivo.core.objectmanagement.DravivoObject;
import com.dravivo.systemwideinterfaces.core.IContext;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.Nothing$;

public final class ValueTupleMapper extends AbstractFunction1<AttributeMeta, Tuple2<String, Nothing$>>
		implements
			Serializable {

	public static final long serialVersionUID = 0;

	private final IContext context;

	private final DravivoObject object;

	public final Tuple2<String, Nothing$> toValueTuple(final AttributeMeta attribute) {
		// The tuple is built raw, so the Nothing$ type argument is only declared, and whatever
		// getValue returns, null included, goes in.
		return new Tuple2(attribute.name(), this.object.getValue(this.context, attribute.name()));
	}

	@Override
	public final Tuple2<String, Nothing$> apply(final AttributeMeta v1) {
		return toValueTuple((AttributeMeta) v1);
	}

	public ValueTupleMapper(final ObjectValueHelper outer,
			final IContext context,
			final DravivoObject object) {
		super();
		this.context = context;
		this.object = object;
	}
}
