/*
 * Scala function that maps an attribute's metadata to its name, so it can be passed to Scala
 * collection operations such as map; apply only delegates to getName.
 */
package com.dravivo;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

public final class AttributeNameGetter extends AbstractFunction1<AttributeMeta, java.lang.String>
		implements
			Serializable {

	public static final long serialVersionUID = 0;

	public final java.lang.String getName(final AttributeMeta attr) {
		return attr.name();
	}

	@Override
	public final java.lang.String apply(final AttributeMeta v1) {
		return getName((AttributeMeta) v1);
	}

	public AttributeNameGetter(final ObjectValueHelper outer) {
		super();
	}
}
