/*
 * Builds one HSQLDB-style ALTER TABLE … ALTER COLUMN … SET [NOT] NULL statement from a column
 * definition and appends it to the caller's list, with the table and column names wrapped in the
 * registry's quote characters.
 */
package com.dravivo;

import java.util.List;

public class AlterColumnNullabilityGenerator extends ColumnAlterGenerator {
    public AlterColumnNullabilityGenerator(AlterStatementRegistry registry) {
        super(registry);
    }

    @Override
    public void addAlterStatements(List<SqlStatement> statements, Column definition) {
        StringBuilder builder = new StringBuilder();
        builder.append("ALTER TABLE ");
        builder.append(this.registry.getQuoteStart());
        builder.append(definition.getTable().getName());
        builder.append(this.registry.getQuoteEnd());
        builder.append(" ALTER COLUMN ");
        builder.append(this.registry.getQuoteStart());
        builder.append(definition.getName());
        builder.append(this.registry.getQuoteEnd());
        builder.append(" SET");
        // A required column yields SET NOT NULL and any other gives SET NULL, so the statement
        // always states nullability explicitly.
        if (definition.isRequired()) {
            builder.append(" NOT");
        }

        builder.append(" NULL");
        statements.add(new SqlStatement(builder.toString()));
    }
}
