/*
 * Emits one ALTER COLUMN ... SET DATA TYPE statement for a changed column, using only the new
 * column's table, name and the type name from the dialect's name mapper; the old column is not
 * read.
 */
package com.dravivo;

import java.util.List;

public class AlterColumnTypeGenerator extends ColumnPairChangeBuilder {
    public AlterColumnTypeGenerator(DdlDialect dialect) {
        super(dialect);
    }

    @Override
    public void addColumnPairChange(List<SqlCommand> commands, Column newColumn, Column oldColumn) {
        StringBuilder b = new StringBuilder();
        // With HsqldbDialect as the mapper, an NVARCHAR column of length 200 ends in SET DATA TYPE
        // VARCHAR_IGNORECASE(200).
        b.append("ALTER TABLE ")
                .append(dialect.getOpenQuote())
                .append(newColumn.getTable().getName())
                .append(dialect.getCloseQuote())
                .append(" ALTER COLUMN ")
                .append(dialect.getOpenQuote())
                .append(newColumn.getName())
                .append(dialect.getCloseQuote())
                .append(" SET DATA TYPE ")
                .append(dialect.getNameMapper().getPrimitiveTypeName(newColumn));
        commands.add(new SqlCommand(b.toString()));
    }

}
