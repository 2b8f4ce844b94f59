/*
 * Emits a DROP SEQUENCE statement for the sequence tied to the column's table, with the registry's
 * quote characters around the sequence name.
 */
package com.dravivo;

import java.util.List;

public class DropSequenceGenerator extends SequenceGenerator {

	public DropSequenceGenerator(AlterStatementRegistry alterStatementRegistry) {
		super(alterStatementRegistry);
	}

	@Override
	public void addDropSequenceStatement(List<SqlStatement> statements, Column newColumn) {
		// The cast requires the registry's name generator to be an OracleDialect, or a
		// ClassCastException is thrown; its cached lookup gives the same name on repeated calls
		// for a table.
		String sequenceName = ((OracleDialect)registry.getNameGenerator()).getSequenceName(newColumn.getTable().getName());
		StringBuilder buf = new StringBuilder();
		buf.append("DROP SEQUENCE ");
		buf.append(registry.getQuoteStart());
		buf.append(sequenceName);
		buf.append(registry.getQuoteEnd());
		statements.add(new SqlStatement(buf.toString()));
	}

}
