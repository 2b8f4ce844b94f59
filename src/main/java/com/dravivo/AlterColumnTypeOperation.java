/*
 * Renders one ALTER TABLE ... ALTER COLUMN ... TYPE statement for a changed column, with names in
 * the dialect's quotes and the type from its name mapper. Only the new column n is read, and o
 * plays no part in the text.
 */
package com.dravivo;

import java.util.List;

public class AlterColumnTypeOperation extends ColumnPairChangeBuilder {
  public AlterColumnTypeOperation(DdlDialect dialect) {
    super(dialect);
  }

  @Override
  public void addColumnPairChange(List<SqlCommand> queries, Column n, Column o) {
    StringBuilder sb = new StringBuilder();
    sb.append("ALTER TABLE ")
        .append(dialect.getOpenQuote())
        .append(n.getTable().getName())
        .append(dialect.getCloseQuote())
        .append(" ALTER COLUMN ")
        .append(dialect.getOpenQuote())
        .append(n.getName())
        .append(dialect.getCloseQuote())
        .append(" TYPE ")
        .append(dialect.getNameMapper().getPrimitiveTypeName(n));
    queries.add(new SqlCommand(sb.toString()));
  }
}
