/*
 * Emits one ALTER TABLE ... ALTER COLUMN command that sets or drops NOT NULL according to
 * column.isRequired(), quoting names with the dialect's quote characters; the command is only
 * appended to detectedChanges.
 */
package com.dravivo;

import java.util.List;

public class NullabilityAlterer extends ColumnChangeBuilder {

	public NullabilityAlterer(DdlDialect dialect) {
		super(dialect);
	}

	@Override
	public void addColumnChange(List<SqlCommand> detectedChanges, Column column) {
		StringBuilder updateStatement = new StringBuilder();
		updateStatement.append("ALTER TABLE ");
		updateStatement.append(dialect.getOpenQuote());
		updateStatement.append(column.getTable().getName());
		updateStatement.append(dialect.getCloseQuote());
		updateStatement.append(" ALTER COLUMN ");
		updateStatement.append(dialect.getOpenQuote());
		updateStatement.append(column.getName());
		updateStatement.append(dialect.getCloseQuote());
		updateStatement.append(" ");
		// Example: a required column c of table t with double quotes gives ALTER TABLE "t" ALTER
		// COLUMN "c"  SET NOT NULL.
		if (column.isRequired()) {
			updateStatement.append(" SET");
		} else {
			updateStatement.append(" DROP");
		}
		updateStatement.append(" NOT NULL");
		detectedChanges.add(new SqlCommand(updateStatement.toString()));
	}

}
