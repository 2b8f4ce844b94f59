/*
 * Appends a single ALTER TABLE … ALTER COLUMN … SET DATA TYPE statement to the caller's list, with
 * the table and column names wrapped in the registry's quote characters.
 */
package com.dravivo;

import java.util.List;

public class AlterColumnTypeGenerator extends BaseAlterColumnType {
    public AlterColumnTypeGenerator(AlterStatementRegistry registry) {
        super(registry);
    }

    /**
     * The type declaration is built from newDefinition.
     */
    @Override
    public void addAlterStatements(List<SqlStatement> statements, Column definition, Column newDefinition) {
        StringBuilder builder = new StringBuilder();
        builder.append("ALTER TABLE ");
        builder.append(this.registry.getQuoteStart());
        builder.append(definition.getTable().getName());
        builder.append(this.registry.getQuoteEnd());
        builder.append(" ALTER COLUMN ");
        builder.append(this.registry.getQuoteStart());
        builder.append(definition.getName());
        builder.append(this.registry.getQuoteEnd());
        builder.append(" SET DATA TYPE ");
        // Table and column names come from the old definition, so a type change never renames the
        // column here; only the type text, produced by the registry's name generator, reflects
        // newDefinition.
        builder.append(this.registry.getNameGenerator().typeDeclaration(newDefinition));
        statements.add(new SqlStatement(builder.toString()));
    }
}
