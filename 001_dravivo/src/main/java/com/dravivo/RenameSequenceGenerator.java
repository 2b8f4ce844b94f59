/*
 * Appends ALTER SEQUENCE "old" RENAME TO "new" for a sequence; both names are inserted as given
 * and quoted with literal double quotes, not the registry's quote characters.
 */
package com.dravivo;

import java.util.List;

public class RenameSequenceGenerator extends BaseRenameTable {
    public RenameSequenceGenerator(AlterStatementRegistry registry) {
        super(registry);
    }

    @Override
    public void addRenameStatement(List<SqlStatement> statements, Sequence currentSequence, String newName) {
        StringBuilder builder = new StringBuilder();
        builder.append("ALTER SEQUENCE \"").append(currentSequence.getName());
        builder.append("\" RENAME TO \"");
        builder.append(newName);
        builder.append("\"");
        statements.add(new SqlStatement(builder.toString()));
    }
}
