package com.dravivo;

import java.util.List;

public class AlterColumnTypeGenerator extends ColumnPairChangeBuilder {
    public AlterColumnTypeGenerator(DdlDialect bus) {
        super(bus);
    }

    @Override
    public void addColumnPairChange(List<SqlCommand> commands, Column newColumn, Column oldColumn) {
        StringBuilder b = new StringBuilder();
        b.append("ALTER TABLE ")
                .append(bus.getOpenQuote())
                .append(newColumn.getTable().getName())
                .append(bus.getCloseQuote())
                .append(" ALTER COLUMN ")
                .append(bus.getOpenQuote())
                .append(newColumn.getName())
                .append(bus.getCloseQuote())
                .append(" SET DATA TYPE ")
                .append(bus.getNameMapper().getPrimitiveTypeName(newColumn));
        commands.add(new SqlCommand(b.toString()));
    }

}
