package com.dravivo;

import java.util.List;

public class AlterColumnTypeOperation extends ColumnPairChangeBuilder {
  public AlterColumnTypeOperation(DdlDialect bus) {
    super(bus);
  }

  @Override
  public void addColumnPairChange(List<SqlCommand> queries, Column n, Column o) {
    StringBuilder sb = new StringBuilder();
    sb.append("ALTER TABLE ")
        .append(bus.getOpenQuote())
        .append(n.getTable().getName())
        .append(bus.getCloseQuote())
        .append(" ALTER COLUMN ")
        .append(bus.getOpenQuote())
        .append(n.getName())
        .append(bus.getCloseQuote())
        .append(" TYPE ")
        .append(bus.getNameMapper().getPrimitiveTypeName(n));
    queries.add(new SqlCommand(sb.toString()));
  }
}
