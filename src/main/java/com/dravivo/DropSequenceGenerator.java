package com.dravivo;

import java.util.List;

public class DropSequenceGenerator extends ColumnDropGeneratedGenerator {
  public DropSequenceGenerator(DdlDialect dialect) {
    super(dialect);
  }

  /**
   * Drops the sequence that generates the values of an auto-number column.
   */
  @Override
  public void render(List<SqlCommand> queries, Column c) {
    SqlNameMapper nameMapper = dialect.getNameMapper();
    // This cast assumes the dialect's name mapper is an OracleDialect, so any other mapper fails with
    // ClassCastException. The name comes from the same cache that assigned it.
    String sequenceName = ((OracleDialect) nameMapper).getIdSequenceName(c.getTable().getName());

    StringBuilder q = new StringBuilder();
    q.append("DROP SEQUENCE ").append(dialect.getOpenQuote())
        .append(sequenceName)
        .append(dialect.getCloseQuote());

    queries.add(new SqlCommand(q.toString()));
  }

  public void generateDropSequence(List<SqlCommand> sqlCommands, Sequence sequence)
  {
    StringBuilder builder = new StringBuilder();
    // The name is always wrapped in double quotes here, not in the dialect's open and close
    // quotes.
    builder.append("DROP SEQUENCE ");
    builder.append('"');
    builder.append(sequence.getName());
    builder.append('"');

    sqlCommands.add(new SqlCommand(builder.toString()));
  }
}
