/*
 * Builds a single CREATE TABLE statement: each column definition is written by the registry, and
 * an optional primary key clause follows. The registry uses this class when no subclass is
 * registered for the purpose.
 */
package com.dravivo;

import java.util.Iterator;
import java.util.List;

/**
 * Creates a table with its columns and its primary key.
 */
public class CreateTableGenerator {
	protected final AlterStatementRegistry registry;

	public CreateTableGenerator(AlterStatementRegistry registry) {
		this.registry = registry;
	}

	public void addCreateStatement(List<SqlStatement> statements, Table table) {
		StringBuilder b = new StringBuilder();
		b.append("CREATE TABLE ");
		b.append(registry.getQuoteStart()).append(table.getName()).append(registry.getQuoteEnd());
		b.append(" (");
		// The separator is written only while another column follows, so no comma trails the last
		// definition.
		Iterator<Column> columns = table.getColumns().iterator();
		while (columns.hasNext()) {
			registry.appendColumnDefinition(b, columns.next());
			if (columns.hasNext()) {
				b.append(", ");
			}
		}
		PrimaryKey primaryKey = table.getPrimaryKey();
		// A null key or one without columns adds nothing, not even the leading comma; for columns
		// A, B keyed on A the text ends ", PRIMARY KEY (A))", with A quoted.
		if (primaryKey != null && !primaryKey.getColumns().isEmpty()) {
			b.append(", ");
			// An unnamed key lets the database choose the constraint name.
			if (primaryKey.getName() != null) {
				b.append("CONSTRAINT ").append(registry.getQuoteStart()).append(primaryKey.getName()).append(registry.getQuoteEnd()).append(' ');
			}
			b.append("PRIMARY KEY (");
			Iterator<Column> keys = primaryKey.getColumns().iterator();
			while (keys.hasNext()) {
				b.append(registry.getQuoteStart()).append(keys.next().getName()).append(registry.getQuoteEnd());
				if (keys.hasNext()) {
					b.append(", ");
				}
			}
			b.append(')');
		}
		b.append(')');
		statements.add(new SqlStatement(b.toString()));
	}
}
