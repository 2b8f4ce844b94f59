/*
 * Request data carrying the query expressions of one retrieve, stored as passed in.
 */
package com.dravivo;

public class SqlStatements extends RequestDataImpl
{
	QueryExpression[] statements;
	
	public SqlStatements(QueryExpression... statements)
	{
		this.statements = statements;
	}

	public QueryExpression[] getStatements()
	{
		return this.statements;
	}
}
