package com.dravivo;

import java.util.List;

public class RenameColumnOperation extends SequenceChangeBuilder {
  public RenameColumnOperation(DdlDialect dialect) {
    super(dialect);
  }

  @Override
  public void addSequenceChange(List<SqlCommand> queries, Sequence sequence, String newColumnName) {
    StringBuilder query = new StringBuilder();

    // The names are quoted with literal double quotes rather than the dialect quote characters, so
    // they keep their exact case.
    query.append("RENAME \"")
        .append(sequence.getName())
        .append("\" TO \"")
        .append(newColumnName)
        .append('"');
    queries.add(new SqlCommand(query.toString()));
  }
}
