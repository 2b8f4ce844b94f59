/*
 * Common base for the nodes of a where-clause tree, which also act as SelectColumns. The
 * column-specific getters return null and the setters ignore their argument, so subclasses supply
 * only clone and the negation flag.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public abstract class WhereClauseItem implements SelectColumn {

	@Override
	public abstract WhereClauseItem clone();

	public abstract void setDeny(boolean deny);

	public abstract boolean mustDeny();

	@Override
	public String getAlias() {
		return null;
	}

	@Override
	public OperatorType getOperatorType() {
		return null;
	}

	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		return null;
	}

	@Override
	public String getUniqueName() {
		return null;
	}

	@Override
	public void setAlias(String alias) {
	}

	@Override
	public void setOperatorType(OperatorType operatortype) {
	}

}
