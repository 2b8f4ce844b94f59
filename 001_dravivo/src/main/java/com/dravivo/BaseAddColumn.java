package com.dravivo;

import java.util.List;

/**
 * Adds a column to its table. A column with a default value is added as nullable, filled with the
 * default, and then made required when its definition says so, so that the rows already in the
 * table get the default.
 */
public class BaseAddColumn {
	protected final AlterStatementRegistry registry;

	public BaseAddColumn(AlterStatementRegistry registry) {
		this.registry = registry;
	}

	public void generateAddColumn(List<SqlStatement> statements, Column column) {
		Object defaultValue = registry.getDefaultValue(column);
		StringBuilder b = new StringBuilder();
		b.append("ALTER TABLE ");
		b.append(registry.getQuoteStart()).append(column.getTable().getName()).append(registry.getQuoteEnd());
		b.append(" ADD ");
		b.append(registry.getQuoteStart()).append(column.getName()).append(registry.getQuoteEnd());
		b.append(' ').append(registry.getNameGenerator().getColumnType(column));
		statements.add(new SqlStatement(b.toString()));
		if (defaultValue != null) {
			registry.setDefaultValue(statements, column);
		}
		if (column.isRequired()) {
			registry.alterColumn(statements, column);
		}
	}
}
