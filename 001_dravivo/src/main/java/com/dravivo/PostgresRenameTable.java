/*
 * Adds one ALTER TABLE ... RENAME TO statement that renames the relation named by the given
 * Sequence; both names are wrapped in literal double quotes.
 */
package com.dravivo;

import java.util.List;

public class PostgresRenameTable extends BaseRenameTable {

    public PostgresRenameTable(AlterStatementRegistry r) {
        super(r);
    }
    
    @Override
    public void addRenameStatement(List<SqlStatement> aStatements, Sequence aSequence, String aNewName) {
        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE \"").append(aSequence.getName()).append("\" RENAME TO \"").append(aNewName).append("\"");
        aStatements.add(new SqlStatement(sb.toString()));
    }
}
