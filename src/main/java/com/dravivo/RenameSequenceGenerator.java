/*
 * Emits one ALTER SEQUENCE "old" RENAME TO "new" statement, with both names wrapped in literal
 * double quotes rather than the dialect's quote characters.
 */
package com.dravivo;

import java.util.List;

public class RenameSequenceGenerator extends SequenceChangeBuilder {

    public RenameSequenceGenerator(DdlDialect dialect) {
        super(dialect);
    }

    @Override
    public void addSequenceChange(List<SqlCommand> commands, Sequence sequence, String newName) {
        StringBuilder b = new StringBuilder("ALTER SEQUENCE \"");
        b.append(sequence.getName()).append("\" RENAME TO \"").append(newName).append("\"");
        commands.add(new SqlCommand(b.toString()));
    }
}
