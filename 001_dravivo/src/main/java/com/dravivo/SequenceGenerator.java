package com.dravivo;

import java.util.List;

/**
 * Generates the statements that take the generated values (the sequence) away from an
 * auto-number column.
 */
public abstract class SequenceGenerator {
	protected final AlterStatementRegistry registry;

	public SequenceGenerator(AlterStatementRegistry registry) {
		this.registry = registry;
	}

	public abstract void addDropSequenceStatement(List<SqlStatement> statements, Column column);
}
