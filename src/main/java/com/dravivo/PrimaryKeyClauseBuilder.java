/*
 * Appends a primary key clause for a table to a builder the caller owns. The clause is an optional
 * CONSTRAINT prefix with the quoted key name, then PRIMARY KEY( with each key column quoted by the
 * dialect and comma-separated, then a closing parenthesis.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.util.List;

public class PrimaryKeyClauseBuilder extends SqlBuilderBase {

	public PrimaryKeyClauseBuilder(DdlDialect dialect) {
		super(dialect);
	}

	public void appendPrimaryKey(StringBuilder builder, Table table)
	{
		PrimaryKey primaryKey = table.getPrimaryKey();
		// A key without a name gets no CONSTRAINT prefix, only the PRIMARY KEY(...) part.
		if (primaryKey.getName() != null)
		{
			builder.append("CONSTRAINT ");
			builder.append(dialect.getOpenQuote());
			builder.append(primaryKey.getName());
			builder.append(dialect.getCloseQuote());
			builder.append(' ');
		}
		builder.append("PRIMARY KEY(");
		List<Column> columns = primaryKey.getColumns();

		// At least one column is required; with none, the trailing-comma removal below would
		// delete the "(" instead.
		if (columns.size() == 0)
			throw new ConnectionBusRuntimeException("No columns found for primary key constraint for table " + table.getName() + " and key " + primaryKey.getName() + ".");
				
		// For columns a and b the loop leaves PRIMARY KEY(a,b, with each name in quotes; deleting
		// the last character then gives PRIMARY KEY(a,b before the closing parenthesis is added.
		for (Column column : columns)
		{
			builder.append(dialect.getOpenQuote());
			builder.append(column.getName());
			builder.append(dialect.getCloseQuote());
			builder.append(',');
		}
		// remove the trailing comma
		builder.deleteCharAt(builder.length() - 1);
		builder.append(')');
	}
}
