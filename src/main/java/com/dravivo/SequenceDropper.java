/*
 * Produces a DROP SEQUENCE ... CASCADE command for a column's serial sequence, looking up the
 * sequence name with PostgreSQL's pg_get_serial_sequence through the dialect.
 */
package com.dravivo;

import java.util.List;

public class SequenceDropper extends ColumnDropGeneratedGenerator {

	public SequenceDropper(DdlDialect dialect) {
		super(dialect);
	}

	@Override
	public void render(List<SqlCommand> commands, Column column) {
		StringBuilder deletesequence = new StringBuilder();
		deletesequence.append("DROP SEQUENCE ");
		// The lookup query runs while commands are generated, and its result is inserted as
		// returned, since pg_get_serial_sequence already yields a schema-qualified,
		// quoted-as-needed name.
		appendSequenceLookup(column.getTable().getName(), column.getName(), deletesequence);
		deletesequence.append(" CASCADE");
		commands.add(new SqlCommand(deletesequence.toString()));
	}

	private void appendSequenceLookup(String tableName, String columnName, StringBuilder deletesequence) {
		StringBuilder sequenceFinder = new StringBuilder();
		// The table name is double-quoted so its case is kept.
		sequenceFinder.append("SELECT pg_get_serial_sequence('\"");
		sequenceFinder.append(tableName);
		sequenceFinder.append("\"','");
		sequenceFinder.append(columnName);
		sequenceFinder.append("')");
		deletesequence.append(dialect.<String>queryFirstValue(sequenceFinder.toString()));
	}

}
