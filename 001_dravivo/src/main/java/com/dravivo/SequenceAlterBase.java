package com.dravivo;

import java.util.List;

/**
 * Generates the statement that creates a sequence.
 */
public abstract class SequenceAlterBase {
	protected final AlterStatementRegistry registry;

	public SequenceAlterBase(AlterStatementRegistry registry) {
		this.registry = registry;
	}

	public abstract void addCreateStatement(List<SqlStatement> statements, Sequence sequence);
}
