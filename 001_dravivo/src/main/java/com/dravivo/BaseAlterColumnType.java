package com.dravivo;

import java.util.List;

/**
 * Generates the statements that change the type of a column to the type of its new definition.
 */
public abstract class BaseAlterColumnType {
	protected final AlterStatementRegistry registry;

	public BaseAlterColumnType(AlterStatementRegistry registry) {
		this.registry = registry;
	}

	public abstract void addAlterStatements(List<SqlStatement> statements, Column column, Column newColumn);
}
