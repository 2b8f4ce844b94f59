/*
 * Appends one statement of the form ALTER TABLE table ALTER COLUMN column DROP GENERATED to the
 * caller's list, both names wrapped in the registry's quote characters; it is reached through
 * addDropSequenceStatement and needs the column's table to be set.
 */
package com.dravivo;

import java.util.List;

public class DropGeneratedGenerator extends SequenceGenerator {
    public DropGeneratedGenerator(AlterStatementRegistry registry) {
        super(registry);
    }

    @Override
    public void addDropSequenceStatement(List<SqlStatement> statements, Column definition) {
        StringBuilder builder = new StringBuilder();
        builder.append("ALTER TABLE ");
        builder.append(this.registry.getQuoteStart());
        builder.append(definition.getTable().getName());
        builder.append(this.registry.getQuoteEnd());
        builder.append(" ALTER COLUMN ");
        builder.append(this.registry.getQuoteStart());
        builder.append(definition.getName());
        builder.append(this.registry.getQuoteEnd());
        builder.append(" DROP GENERATED");
        statements.add(new SqlStatement(builder.toString()));
    }
}
