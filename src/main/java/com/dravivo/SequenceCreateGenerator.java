/*
 * Renders a CREATE SEQUENCE statement for a sequence and adds it to the target list as one
 * command.
 */
package com.dravivo;

import java.util.List;

public class SequenceCreateGenerator extends SqlBuilderBase {
    public SequenceCreateGenerator(DdlDialect dialect) {
        super(dialect);
    }

    public void render(List<SqlCommand> target, Sequence sequence) {
        StringBuilder sql = new StringBuilder();
        //Create sequence with create sequence statement
        sql.append("CREATE SEQUENCE \"");
        sql.append(sequence.getName());
        sql.append('"');
        Long start = sequence.getStartValue();
        // START WITH is written only for a start above 1. The start value must not be null, or
        // unboxing throws.
        if (start > 1) {
            sql.append(" START WITH ");
            sql.append(start);
        }
        target.add(new SqlCommand(sql.toString()));
    }
}
