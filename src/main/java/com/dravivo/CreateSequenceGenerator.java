/*
 * Builds a CREATE SEQUENCE statement for a BIGINT sequence, with its name in literal double quotes
 * and a START WITH clause only for a positive start value.
 */
package com.dravivo;

import java.util.List;

public class CreateSequenceGenerator extends SequenceCreateGenerator {
    public CreateSequenceGenerator(DdlDialect dialect) {
        super(dialect);
    }

    @Override
    public void render(List<SqlCommand> commands, Sequence sequence) {
        StringBuilder b = new StringBuilder("CREATE SEQUENCE \"");
        b.append(sequence.getName()).append("\" AS BIGINT");
        Long startWith = sequence.getStartValue();
        // A start value of 0 or below writes no START WITH clause.
        if (startWith > 0) {
            b.append(" START WITH ").append(startWith);
        }
        commands.add(new SqlCommand(b.toString()));
    }
}
