package com.dravivo;

import java.util.List;

public class AlterColumnNullabilityGenerator extends ColumnChangeBuilder {
    public AlterColumnNullabilityGenerator(DdlDialect bus) {
        super(bus);
    }

    @Override
    public void addColumnChange(List<SqlCommand> commands, Column column) {
        final StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ")
                .append(bus.getOpenQuote())
                .append(column.getTable().getName())
                .append(bus.getCloseQuote())
                .append(" ALTER COLUMN ")
                .append(bus.getOpenQuote())
                .append(column.getName())
                .append(bus.getCloseQuote())
                .append(" SET");

        if (column.isRequired()) {
            sb.append(" NOT");
        }
        sb.append(" NULL");
        commands.add(new SqlCommand(sb.toString()));
    }
}
