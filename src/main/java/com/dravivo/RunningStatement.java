package com.dravivo;

import java.sql.Statement;
import java.util.List;

/**
 * Records a statement in progress with its start time and id, so it can be checked for its
 * running time and cancelled.
 */
public class RunningStatement {
  private final Long id;
  private final String sql;
  private final Statement statement;
  private final long startNanos;
  private final List<ObjectValue> parameters;

  public RunningStatement( Statement statement, String sql, Long id, List<ObjectValue> parameters) {
    this.id = id;
    this.statement = statement;
    this.sql = sql;
    this.parameters = parameters;
    // nanoTime only serves to measure elapsed time and is not a wall-clock time.
    this.startNanos = System.nanoTime();
  }

  public final Long getId() {
    return id;
  }

  public final String getSql() {
    return sql;
  }

  public final long getStartNanos() {
    return startNanos;
  }

  public void cancel() {
    try {
      statement.cancel();
    }
    catch ( Throwable e ) {
      // Swallow the exception
    }
  }

  public List<ObjectValue> getParameters() {
    return parameters;
  }
}
