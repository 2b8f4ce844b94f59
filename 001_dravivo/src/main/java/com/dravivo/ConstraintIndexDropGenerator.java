package com.dravivo;

import java.util.List;

/**
 * Constraint name and index name is always the same in Oracle
 */
public class ConstraintIndexDropGenerator extends ConstraintGenerator {

	public ConstraintIndexDropGenerator(AlterStatementRegistry alterStatementRegistry) {
		super(alterStatementRegistry);
	}

	@Override
	public void addDropConstraintAndIndex(List<SqlStatement> statements, Table table) {
		StringBuilder buf = new StringBuilder();
		buf.append("ALTER TABLE ");
		buf.append(registry.getQuoteStart());
		buf.append(table.getName());
		buf.append(registry.getQuoteEnd());
		StatementUtil.appendSpace(buf);
		buf.append("DROP CONSTRAINT ");
		buf.append(registry.getQuoteStart());
		//all the constraint name should be a unique name generated for primary key index
		buf.append(table.getPrimaryKey().getName());
		buf.append(registry.getQuoteEnd());
		buf.append(" DROP INDEX");

		statements.add(new SqlStatement(buf.toString()));
	}

}
