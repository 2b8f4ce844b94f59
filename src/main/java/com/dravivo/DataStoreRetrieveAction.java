/*
 * Packages a retrieve of the given query expressions against a store and context as a Callable:
 * call delegates to execute, which wraps the expressions in SqlStatements and passes them to the
 * store's retrieve, while toString lists the context and every expression.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.concurrent.Callable;

public class DataStoreRetrieveAction implements Callable
{
	private final IContext context;
	private final JdbcDataStore store;
	private final QueryExpression[] statements;

	public DataStoreRetrieveAction(IContext context, JdbcDataStore store, QueryExpression... statements)
	{
		this.context = context;
		this.store = store;
		this.statements = statements;
	}

	public DataSetImpl execute() throws Exception
	{
		return store.retrieve(context, new SqlStatements(statements));
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("[").append("DataStoreRetrieveAction:: ").append("Context:" ).append(context);
		for (QueryExpression statement : statements)
			sb.append(" SQL: [").append(statement).append(']');
		sb.append("]");		
		return sb.toString();	
	} 

	@Override
	public Object call() throws Exception
	{
		return execute();
	}
}
