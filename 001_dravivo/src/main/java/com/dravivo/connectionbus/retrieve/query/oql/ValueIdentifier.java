/*
 * Operand wrapping an IDravivoIdentifier; it prints through the identifier's own toString and
 * reports no primitive type.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public class ValueIdentifier extends Value {
	private IDravivoIdentifier value;
	
	public ValueIdentifier(IDravivoIdentifier value) {
		this.value = value;
	}

	public IDravivoIdentifier getValue() {
		return this.value;
	}

	@Override
	public Value clone() {
		// The same identifier object goes into the copy; only alias and operator are carried over
		// by the helper.
		ValueIdentifier clonedId = new ValueIdentifier(this.value);
		this.clone(clonedId);
		return clonedId;
	}

	@Override
	protected void toString(StringBuilder builder) {
		builder.append(this.value.toString());
	}

	@Override
	public String toValueString() {
		return this.value.toString();
	}
	
	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		// Null: no primitive type is tied to an identifier here.
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		// Needs the base check (same class, alias and operator) and an equal identifier; a null
		// identifier matches only another null one.
		if (!(obj instanceof ValueIdentifier) || !super.equals(obj)) {
			return false;
		}
		IDravivoIdentifier other = ((ValueIdentifier) obj).value;
		return this.value == null ? other == null : this.value.equals(other);
	}
}
