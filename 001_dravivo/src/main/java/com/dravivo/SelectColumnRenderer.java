package com.dravivo;

import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.systemwideinterfaces.core.IContext;

/**
 * Writes one column of a list (for instance an ORDER BY term) the way the caller wants it.
 */
public interface SelectColumnRenderer {

	void renderColumn(IContext context, ParameterizedSql sql, SelectColumn column) throws InvalidQueryException;
}
