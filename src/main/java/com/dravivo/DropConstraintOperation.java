/*
 * Emits a single statement that drops a table's primary-key constraint by name, with a trailing
 * DROP INDEX clause so that the key's index goes too. The table must have a primary key, because
 * its name is read unconditionally.
 */
package com.dravivo;

import java.util.List;

public class DropConstraintOperation extends DropConstraintGenerator {
  public DropConstraintOperation(DdlDialect dialect) {
    super(dialect);
  }

  @Override
  public void generateDropConstraint(List<SqlCommand> queries, Table t) {
    StringBuilder q = new StringBuilder();
    q.append("ALTER TABLE ")
        .append(dialect.getOpenQuote())
        .append(t.getName())
        .append(dialect.getCloseQuote());
    SqlWhitespace.appendNewlineAndTab(q);
    q.append("DROP CONSTRAINT ").append(dialect.getOpenQuote())
        .append(t.getPrimaryKey().getName())
        .append(dialect.getCloseQuote())
        .append(" DROP INDEX");

    queries.add(new SqlCommand(q.toString()));
  }
}
