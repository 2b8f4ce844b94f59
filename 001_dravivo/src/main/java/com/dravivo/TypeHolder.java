package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType;

/**
 * Types of the columns a query adds by itself.
 */
public final class TypeHolder {

	/**
	 * Object ids and references to objects (association columns) are read as longs.
	 */
	public static final PrimitiveType referenceType = PrimitiveType.Long;

	private TypeHolder() {
	}
}
