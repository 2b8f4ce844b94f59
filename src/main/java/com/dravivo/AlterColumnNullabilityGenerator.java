/*
 * Emits one HSQLDB statement that switches a column between nullable and NOT NULL, following the
 * column's required flag, with the table and column names wrapped in the dialect's quote
 * characters.
 */
package com.dravivo;

import java.util.List;

public class AlterColumnNullabilityGenerator extends ColumnChangeBuilder {
    public AlterColumnNullabilityGenerator(DdlDialect dialect) {
        super(dialect);
    }

    @Override
    public void addColumnChange(List<SqlCommand> commands, Column column) {
        final StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ")
                .append(dialect.getOpenQuote())
                .append(column.getTable().getName())
                .append(dialect.getCloseQuote())
                .append(" ALTER COLUMN ")
                .append(dialect.getOpenQuote())
                .append(column.getName())
                .append(dialect.getCloseQuote())
                .append(" SET");

        // A required column ends in SET NOT NULL, and any other column ends in SET NULL.
        if (column.isRequired()) {
            sb.append(" NOT");
        }
        sb.append(" NULL");
        commands.add(new SqlCommand(sb.toString()));
    }
}
