/*
 * Produces one ALTER TABLE ... ALTER COLUMN ... TYPE statement for a changed column. Table and
 * column names are quoted with the registry's quote characters, and the new type comes from the
 * registry's name generator.
 */
package com.dravivo;

import java.util.List;

public class PostgresAlterColumnType extends BaseAlterColumnType {

    public PostgresAlterColumnType(AlterStatementRegistry r) {
        super(r);
    }

    @Override
    public void addAlterStatements(List<SqlStatement> aList, Column aColumn, Column aOriginal) {
        // the original is not used here.
        StringBuilder b = new StringBuilder();
        b.append("ALTER TABLE ");
        b.append(registry.getQuoteStart());
        b.append(aColumn.getTable().getName());
        b.append(registry.getQuoteEnd());
        b.append(" ALTER COLUMN ");
        b.append(registry.getQuoteStart());
        b.append(aColumn.getName());
        b.append(registry.getQuoteEnd());
        b.append(" TYPE ");
        // Only the target type is written; no USING conversion clause is added.
        b.append(registry.getNameGenerator().getColumnType(aColumn));
        aList.add(new SqlStatement(b.toString()));
    }

}
