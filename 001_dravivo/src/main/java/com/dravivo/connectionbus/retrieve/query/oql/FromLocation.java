/*
 * A Location for FROM clauses that always splits its path with a new SlashLocationSplitter; clone
 * narrows the result to FromLocation.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

public class FromLocation extends Location implements FromClauseElement, Cloneable {

	public FromLocation(String location) {
		super(location, new SlashLocationSplitter());
	}

	public FromLocation(String entityName, String alias) {
		super(entityName, alias, new SlashLocationSplitter());
	}

	@Override
	public FromLocation clone() {
		return (FromLocation) super.clone();
	}
}
