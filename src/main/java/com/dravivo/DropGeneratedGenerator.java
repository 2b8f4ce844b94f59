package com.dravivo;

import java.util.List;

public class DropGeneratedGenerator extends ColumnDropGeneratedGenerator {
    public DropGeneratedGenerator(DdlDialect bus) {
        super(bus);
    }

    @Override
    public void render(List<SqlCommand> commands, Column column) {
        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ").append(bus.getOpenQuote()).append(column.getTable().getName()).
                append(bus.getCloseQuote()).append(" ALTER COLUMN ").append(bus.getOpenQuote()).
                append(column.getName()).append(bus.getCloseQuote()).append(" DROP GENERATED");
        commands.add(new SqlCommand(sb.toString()));
    }
}
