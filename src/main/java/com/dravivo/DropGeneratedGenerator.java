/*
 * Emits one ALTER TABLE ... ALTER COLUMN ... DROP GENERATED statement for a column, with the table
 * and column names wrapped in the dialect's quote characters.
 */
package com.dravivo;

import java.util.List;

public class DropGeneratedGenerator extends ColumnDropGeneratedGenerator {
    public DropGeneratedGenerator(DdlDialect dialect) {
        super(dialect);
    }

    @Override
    public void render(List<SqlCommand> commands, Column column) {
        StringBuilder sb = new StringBuilder();
        // With double quotes as the quote characters, a column id of table orders gives ALTER
        // TABLE "orders" ALTER COLUMN "id" DROP GENERATED.
        sb.append("ALTER TABLE ").append(dialect.getOpenQuote()).append(column.getTable().getName()).
                append(dialect.getCloseQuote()).append(" ALTER COLUMN ").append(dialect.getOpenQuote()).
                append(column.getName()).append(dialect.getCloseQuote()).append(" DROP GENERATED");
        commands.add(new SqlCommand(sb.toString()));
    }
}
