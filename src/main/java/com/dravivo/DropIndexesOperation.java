/*
 * Restarts a sequence by queuing the dialect's drop and then its create for it, in that order,
 * since both use the same name.
 */
package com.dravivo;

import java.util.List;

public class DropIndexesOperation extends SequenceRestartBuilder {
  public DropIndexesOperation(DdlDialect dialect) {
    super(dialect);
  }

  @Override
  public void addSequenceRestart(List<SqlCommand> queries, Sequence sequence) {
    dialect.renderDropSequence(queries, sequence);
    dialect.renderCreateSequence(queries, sequence);
  }
}
