/*
 * An item of a FROM clause: unique name, settable alias, typed clone.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

public interface FromClauseElement {
	public String getUniqueName();

	public FromClauseElement clone();

	public void setAlias(String alias);
}
