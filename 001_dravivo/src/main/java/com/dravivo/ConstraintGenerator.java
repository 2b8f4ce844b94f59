package com.dravivo;

import java.util.List;

/**
 * Generates the statements that drop the primary key constraint of a table with its index.
 */
public abstract class ConstraintGenerator {
	protected final AlterStatementRegistry registry;

	public ConstraintGenerator(AlterStatementRegistry registry) {
		this.registry = registry;
	}

	public abstract void addDropConstraintAndIndex(List<SqlStatement> statements, Table table);
}
