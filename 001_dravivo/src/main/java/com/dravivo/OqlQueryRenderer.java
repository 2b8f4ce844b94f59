package com.dravivo;

import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.retrieve.query.oql.DeleteQuery;
import com.dravivo.connectionbus.retrieve.query.oql.InsertQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.List;

/**
 * Renders OQL query trees into the SQL of one database kind. Values of the query that are not
 * literals become "?" placeholders whose values are the parameters of the result.
 */
public interface OqlQueryRenderer {

	ParameterizedSql render(IContext context, SelectQuery selectQuery) throws InvalidQueryException;

	/**
	 * An InvalidQueryException while building the UPDATE comes wrapped in a
	 * ConnectionBusRuntimeException.
	 */
	ParameterizedSql render(IContext context, UpdateQuery updateQuery);

	ParameterizedSql render(IContext context, InsertQuery insertQuery) throws InvalidQueryException;

	ParameterizedSql render(IContext context, DeleteQuery deleteQuery) throws InvalidQueryException;

	/**
	 * The statements as executable text, with their parameters written in as literals; for
	 * scripts and logs.
	 */
	List<String> toStrings(List<SqlStatement> statements);

	/**
	 * A value as an SQL literal of this database.
	 */
	String formatValue(Object value);
}
