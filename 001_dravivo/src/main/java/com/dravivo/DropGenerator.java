package com.dravivo;

import java.util.List;

/**
 * Generates the statements that drop the constraints of a table before it is dropped.
 */
public abstract class DropGenerator {
	protected final AlterStatementRegistry registry;

	public DropGenerator(AlterStatementRegistry registry) {
		this.registry = registry;
	}

	public abstract void addDropStatements(List<SqlStatement> statements, Table table);
}
