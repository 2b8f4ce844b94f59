package com.dravivo;

import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.systemwideinterfaces.core.IContext;

/**
 * Converts an expression to persistable representation.
 * This interface can be implemented to provide custom rules to persist
 * ORDER BY expressions.
 */
public interface ExpressionWriter {
  /**
   * Writes one ORDER BY expression, so a paged query can refer to a column by its derived-table
   * name and not by its source.
   */
  void writeExpression( IContext context, SqlBuilder sql, Expression expression ) throws InvalidQueryException;
}
