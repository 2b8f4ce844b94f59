/*
 * Abstract generator whose subclass writes the statements that rename a sequence; the registry's
 * renameSequence uses it instead of its standard statement.
 */
package com.dravivo;

import java.util.List;

/**
 * Generates the statement that renames a sequence.
 */
public abstract class BaseRenameTable {
	protected final AlterStatementRegistry registry;

	public BaseRenameTable(AlterStatementRegistry registry) {
		this.registry = registry;
	}

	public abstract void addRenameStatement(List<SqlStatement> statements, Sequence sequence, String newName);
}
