package com.dravivo;

import java.util.List;

/**
 * Generates the statements that bring a column in line with its definition (for instance its
 * nullability).
 */
public abstract class ColumnAlterGenerator {
	protected final AlterStatementRegistry registry;

	public ColumnAlterGenerator(AlterStatementRegistry registry) {
		this.registry = registry;
	}

	public abstract void addAlterStatements(List<SqlStatement> statements, Column column);
}
