package com.dravivo;

import java.util.List;

public class CreateSequenceGenerator extends SequenceAlterBase {
    public CreateSequenceGenerator(AlterStatementRegistry registry) {
        super(registry);
    }

    @Override
    public void addCreateStatement(List<SqlStatement> statements, Sequence sequence) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE SEQUENCE \"");
        builder.append(sequence.getName());
        builder.append("\" AS BIGINT");
        Long startValue = sequence.getStartValue();
        // A start value of 0 or less adds no START WITH, so the database default applies. A null
        // start value adds no START WITH either.
        if (startValue != null && startValue > 0L) {
            builder.append(" START WITH ");
            builder.append(startValue);
        }

        statements.add(new SqlStatement(builder.toString()));
    }
}
