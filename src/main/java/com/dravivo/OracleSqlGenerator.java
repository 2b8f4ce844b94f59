/*
 * Renders query expressions as Oracle SQL by overriding hooks of the shared renderer. A query
 * without offset or limit is written directly, with its ORDER BY. A paged query is wrapped so that
 * ROW_NUMBER() OVER (...) gives each row a "_ROWNUMBER" that an outer WHERE filters.
 * renderQueryTail can build the same wrapper afterwards by inserting a header before the built
 * text and appending the filter. Several writers must generate identical names for kind-2 columns
 * so the wrapper, the inner select and the window ORDER BY refer to the same column.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

public class OracleSqlGenerator extends AbstractSqlRenderer
{
	/**
	 * Longest nvarchar2 length used for string casts. String attributes whose declared length is 0
	 * or exceeds it are read through dbms_lob.substr (see needsLobSubstr).
	 */
	private static final int MAX_STRING_LENGTH = 2000;

	public OracleSqlGenerator(SqlNameMapper nameMapper)
	{
		// Passes the double quote as both the opening and the closing identifier quote. The
		// mapper's name limit later sizes the generated column names.
		super('"', '"', nameMapper);
	}

    @Override
    protected boolean upperCaseNames()
    {
        return false;
    }

	@Override
	public void renderQueryPart(IContext context, SqlBuilder sql, QueryExpression query) throws InvalidQueryException
	{
		// Zero or negative offset and limit both mean no paging, so the plain form is used. The
		// inline ORDER BY is written only when there is at least one order item, so an empty
		// OrderBy never yields a bare keyword. Any positive value, e.g. offset 0 with limit 10,
		// switches to the ROW_NUMBER wrapper.
		if ((query.getOffset() <= 0) && (query.getLimit() <= 0))
		{
			OrderBy orderBy = query.getOrderBy();
			writeSelectWithOrdering(sql, query, orderBy != null && orderBy.size() > 0, context);
		}
		else
		{
			writeLimitedSelect(sql, query, context);
		}
	}
	
	/*
	 * SELECT [DISTINCT] items 
	 */
	private void writeSelectWithOrdering(SqlBuilder sql, QueryExpression query, boolean hasOrdering, IContext context) throws InvalidQueryException
	{
		writeSelectKeyword(sql, query.isDistinct());
		if (query.isDistinct())
			writeColumnsWithoutAlias(sql, query.getColumns(), context);
		else
			writeColumns(context, sql, query.getColumns());
		// Order expressions not already among the columns (checked with ExpressionList.contains)
		// are appended after the columns. The extra list is created lazily, so no dangling column
		// separator is written when nothing is missing.
		if (query.isDistinct())
		{
			OrderBy orderByClause = query.getOrderBy();
			if (orderByClause != null && orderByClause.size() > 0)
			{
				// In Oracle, order by can only reference select items
				ExpressionList additionalOrderBy = null;
				ExpressionList columns = query.getColumns();
				for (OrderItem orderItem : query.getOrderBy())
				{
					Expression expr = orderItem.getExpression();
					if (!columns.contains(expr))
					{
						if (additionalOrderBy == null)
							additionalOrderBy = new ExpressionList();
						additionalOrderBy.add(expr);
					}
				}
				
				if (additionalOrderBy != null)
				{
					writeColumnSeparator(sql);
					writeColumns(context, sql, additionalOrderBy);
				}
			}
		}
		
		// FROM Clause
		if (query.getFrom() == null)
			writeFromClause(context, sql, new SelectItemList(new TableName("DUAL")));
		else
			writeFromClause(context, sql, query.getFrom());
		
		// A null FROM falls back to DUAL above, so a select of constants still forms a complete
		// Oracle statement. The remaining clauses follow in SQL clause order.
		writeJoins(context, sql, query.getJoins());
		writeWhereClause(sql, query.getWhere());
		writeConjunction(context, sql, query.getWhere());
		
		// Group By, Having
		writeGroupBy(sql, query.getGroupBy());
		writeGroupByItems(context, sql, query.getGroupBy());
		writeHavingClause(sql, query.getHaving());
		writeConjunction(context, sql, query.getHaving());

		if (hasOrdering)
		{
			writeOrderBy(sql, query.getOrderBy());
			writeOrderItems(context, sql, query.getOrderBy());
		}
	}
	
	/**
	 * Paged form: the header opens SELECT * FROM ( SELECT names, ROW_NUMBER() OVER (ORDER BY ...)
	 * AS "_ROWNUMBER" FROM (, and the core query follows without its own ORDER BY, since the
	 * ordering now lives in the window. The filter then closes both parentheses. The three calls
	 * must stay in this order because each continues the text left by the previous one.
	 */
	private void writeLimitedSelect(SqlBuilder sql, QueryExpression query, IContext context) throws InvalidQueryException
	{
		writeRowNumberHeader(sql, query, context);
		writeSelectCore(sql, query, false, true, context);
		writeRowNumberFilter(sql, query);
    }
	
	/**
	 * Writes the inner select of the paging wrapper. With outerQuery set, columns go through
	 * writeSelectList, and missing order-by expressions are added even without DISTINCT, because
	 * the window's ORDER BY names them from the enclosing select. Unlike writeSelectWithOrdering,
	 * a null FROM gets no DUAL fallback here.
	 */
	private void writeSelectCore(SqlBuilder sql, QueryExpression query, boolean hasOrdering, boolean outerQuery, IContext context) throws InvalidQueryException
	{
		writeSelectKeyword(sql, query.isDistinct());
		if (outerQuery)
			writeSelectList(sql, query.getColumns(), query.isDistinct(), context);
		else if (query.isDistinct())
		{
			writeColumnsWithoutAlias(sql, query.getColumns(), context);
		}
		else
			writeColumns(context, sql, query.getColumns());
		/*
		 * Order by can only reference select items, so order by expressions
		 * that are missing from the select list are added as (aliased) items.
		 */
		if (outerQuery || query.isDistinct())
		{
			OrderBy orderByClause = query.getOrderBy();
			if (orderByClause != null && orderByClause.size() > 0)
			{
				ExpressionList additionalOrderBy = null;
				ExpressionList columns = query.getColumns();
				for (OrderItem orderItem : query.getOrderBy())
				{
					Expression expr = orderItem.getExpression();
					if (!columns.contains(expr))
					{
						if (additionalOrderBy == null)
							additionalOrderBy = new ExpressionList();
						// An unaliased subquery order expression is copied, operator included,
						// under the alias "O" plus the original expression's hashCode, e.g.
						// "O12345". createColumnWriter names an unaliased subquery from the same
						// original expression, so the window's key matches this column. The
						// original order item is left untouched.
						if (expr instanceof SubQuery && expr.getAlias() == null)
						{
							Expression subQueryExpr = expr;
							Expression subQuery = new SubQuery(((SubQuery)subQueryExpr).getQuery());
							subQuery.setOperator(subQueryExpr.getOperator());
							subQuery.setAlias(new StringBuilder().append("O").append(subQueryExpr.hashCode()).toString());
							expr = subQuery;
						}
						additionalOrderBy.add(expr);
					}
				}
				if (additionalOrderBy != null)
				{
					writeColumnSeparator(sql);
					// In the outer form the extra items also go through writeSelectList, so kind-2
					// columns get the generated names the header refers to.
					if (outerQuery)
						writeSelectList(sql, additionalOrderBy, query.isDistinct(), context);
					else
						writeColumns(context, sql, additionalOrderBy);
				}
			}
		}

		// FROM Clause
		writeFromClause(context, sql, query.getFrom());
		writeJoins(context, sql, query.getJoins());
		writeWhereClause(sql, query.getWhere());
		writeConjunction(context, sql, query.getWhere());
		
		// Group By, Having
		writeGroupBy(sql, query.getGroupBy());
		writeGroupByItems(context, sql, query.getGroupBy());
		writeHavingClause(sql, query.getHaving());
		writeConjunction(context, sql, query.getHaving());
		
		if (hasOrdering)
		{
			writeOrderBy(sql, query.getOrderBy());
			writeOrderItems(context, sql, query.getOrderBy());
		}
	}
	
	/**
	 * Builds the wrapper's opening text into sql. Header names come from getSelectColumns, so for
	 * a union without its own columns the first branch's columns are listed. Each name is written
	 * by writeColumnList, matching the alias or generated name the inner select exposes.
	 */
	private void writeRowNumberHeader(SqlBuilder sql, QueryExpression query, IContext context) throws InvalidQueryException
	{
        sql.append("SELECT * FROM (");
		writeSelectKeyword(sql, false);
		ExpressionList selectItems = getSelectColumns(query);
		writeColumnList(sql, selectItems);
		sql.append(", ROW_NUMBER() OVER (");
		OrderBy orderByClause = query.getOrderBy();
		// ROW_NUMBER needs an ordering, so without order items the first select item is used: its
		// alias if it has one, otherwise the full name of a plain column. Any other unaliased
		// first item, such as a function, has no usable name and raises
		// ConnectionBusRuntimeException.
		if (orderByClause == null || orderByClause.size() == 0)
		{
			orderByClause = new OrderBy();
			SelectColumn orderCol;
			Expression firstCol = selectItems.get(0);
			if (firstCol.getAlias() != null)
			{
				orderCol = new SelectColumn(firstCol.getAlias());
			}
			else
			{
				if (!(firstCol instanceof SelectColumn))
					throw new ConnectionBusRuntimeException("Limiting results in Oracle isn't supported for this type union queries.");
				SelectColumn orderColumn = (SelectColumn)firstCol;
				orderCol = new SelectColumn(orderColumn.getFullName());
			}
			// Copying the meta primitive lets the column writer still detect a LOB-sized string
			// and wrap this key in dbms_lob.substr.
			if (firstCol instanceof SelectColumn)
			{
				orderCol.setMetaPrimitive(((SelectColumn)firstCol).getMetaPrimitive());
			}
			orderByClause.addItem(new OrderItem(orderCol));
		}
		writeOrderBy(sql, orderByClause);
		// Keys are written through createColumnWriter, by the names the inner select exposes
		// rather than as the original expressions, because the window reads from that inner
		// select.
		writeOrderItemsUsing(context, sql, createColumnWriter(), orderByClause, false);
		// The quoted name "_ROWNUMBER" is what writeRowNumberFilter tests, and SELECT * returns it
		// right after the listed names.
		sql.append(") AS \"_ROWNUMBER\" ");
		sql.append("FROM (");
	}
	
    /**
     * Writer for window order keys. Each key is written as its name in the inner select: the alias
     * if present, the first name part for kind 1, the generated truncated-name-plus-hash for kind
     * 2, a literal for LongValue, and "O" plus the hashCode for an unaliased subquery. Any other
     * expression raises InvalidQueryException. LOB-sized string columns are wrapped in
     * dbms_lob.substr(...).
     */
    private ExpressionWriter createColumnWriter()
    {
    	return new ExpressionWriter()
        {
    		@Override
			public void writeExpression(IContext context, SqlBuilder sql, Expression expr) throws InvalidQueryException
			{
    			boolean substrWritten = false;
    			if (expr instanceof SelectColumn)
    			{
    				SelectColumn column = (SelectColumn)expr;
    				if (needsLobSubstr(column))
    				{
    					substrWritten = true;
    				}
    			}
    			if (substrWritten)
    				sql.append("dbms_lob.substr(");
  				if (expr.getAlias() != null)
  					writeIdentifier(sql, expr.getAlias());
  				else if (expr instanceof SelectColumn)
  				{
            		SelectColumn column = (SelectColumn)expr;
            		// Only kinds 1 and 2 are handled; any other kind writes nothing between the
            		// optional dbms_lob.substr parentheses.
            		switch (column.getKind())
            		{
	            		case 1:
	            			writeIdentifier(sql, column.getColumn(0));
	            			break;
	            		case 2:
	            			SqlBuilder columnName = new SqlBuilder();
	            			// Reserves room for '_' plus the hash. With a name limit of 30, the
	            			// length passed is 18, and '_' plus an int hashCode adds at most 12
	            			// characters (e.g. "_-2147483648"), so 18 + 12 = 30.
	            			columnName.append(SqlNameMapper.truncateToLength(column.getColumn(1), OracleSqlGenerator.this.getNameMapper().getNameLimit() - 12));
	            			columnName.append('_').append(column.getFullName().hashCode());
	            			OracleSqlGenerator.this.writeIdentifier(sql, columnName.toString());
            		}
           		}
  				else if (expr instanceof LongValue)
  				{
  					OracleSqlGenerator.this.writeLiteral(sql, (Literal)expr);
  				}
  				else if (expr instanceof SubQuery)
  				{
  					OracleSqlGenerator.this.writeIdentifier(sql, "O" + expr.hashCode());
  				}
            	else
                	throw new InvalidQueryException("Unknown type of order by expression: '" + expr + "'");
    			if (substrWritten)
    				sql.append(')');
			}
		};
    }
	
	/**
	 * Closes the inner and wrapper parentheses and keeps rows by their 1-based "_ROWNUMBER".
	 * Offset 10 with limit 5 gives >= 11 AND < 16, i.e. rows 11 to 15. Offset 0 with limit 5 gives
	 * only < 6. A negative offset counts as 0 in the upper bound. Callers in this class only call
	 * it when offset or limit is positive; otherwise the text would end in a bare WHERE.
	 */
	private void writeRowNumberFilter(SqlBuilder sql, QueryExpression query)
	{
		sql.append(") ) WHERE");
		long offset = query.getOffset();
		long limit = query.getLimit();
        if (query.getOffset() > 0)
        {
        	sql.append(" \"_ROWNUMBER\" >= ");
        	sql.append(query.getOffset() + 1);
        	if (limit > 0)
        		sql.append(" AND");
        }
        if (limit > 0)
        {
        	sql.append(" \"_ROWNUMBER\" < ");
        	sql.append((offset < 0 ? 0 : offset) + 1 + limit);
        }
	}
	
	/**
	 * Writes each expression through writeSelectItem, with one separator between items, and writes
	 * nothing for a null list. withAlias is handed on as withAliasInFront.
	 */
	protected void writeSelectList(SqlBuilder builder, ExpressionList exprList, boolean withAlias, IContext context) throws InvalidQueryException
	{
		if (exprList == null)
			return;
		for (int i = 0; i < exprList.size(); i++)
		{
			Expression expr = exprList.get(i);
			// A separator is written before every item except the first one.
			if (i > 0)
				writeColumnSeparator(builder);
			writeSelectItem(builder, expr, withAlias, context);
		}
	}
	
	/**
	 * With withAliasInFront set, a column is written in its reference form (alias or generated
	 * name, LOB-wrapped if needed) instead of as an expression. The alias, or for an unaliased
	 * kind-2 column the generated name, then follows after a space, so the wrapper can select it
	 * by that name.
	 */
	protected void writeSelectItem(SqlBuilder sql, Expression expr, boolean withAliasInFront, IContext context) throws InvalidQueryException 
	{
		if (withAliasInFront && expr instanceof SelectColumn)
		{
			SelectColumn columnRef = (SelectColumn)expr;
			writeColumnReference(sql, columnRef);
		}
		else
			writeExpression(context, sql, expr);
		if (expr.getAlias() != null)
		{
			sql.append(' ');
			writeIdentifier(sql, expr.getAlias());
		}
		else if (expr instanceof SelectColumn)
		{
			SelectColumn columnRef = (SelectColumn)expr;
			// Same truncate-plus-hash rule as writeColumn and the window writer; all three must
			// stay identical or the wrapper's references stop matching.
			if (columnRef.getKind() == 2)
			{
				sql.append(" ");
				SqlBuilder columnName = new SqlBuilder();
				columnName.append(SqlNameMapper.truncateToLength(columnRef.getColumn(1), getNameMapper().getNameLimit() - 12));
				columnName.append('_').append(columnRef.getFullName().hashCode());
				writeIdentifier(sql, columnName.toString());
			}
		}
	}
	
	/*
	 * name [, name]*
	 */
	protected void writeColumnList(SqlBuilder sql, ExpressionList exprList)
	{
		if (exprList == null)
    		return;
		for (int i = 0; i < exprList.size(); i++)
		{
			Expression expr = exprList.get(i);
			// This uses the same position-based separator rule as writeSelectList.
			if (i > 0)
				writeColumnSeparator(sql);
			writeColumn(sql, expr);
		}
	}
		
	/**
	 * Writes an item by the name it has in an enclosing select: the alias first, then the first
	 * name part for kind 1 or the generated name for kind 2. Other column kinds write nothing, and
	 * an unaliased non-column expression has no name, so it fails.
	 */
	protected void writeColumn(SqlBuilder sql, Expression expr)
	{
		if (expr.getAlias() != null)
			writeIdentifier(sql, expr.getAlias());
		else if (expr instanceof SelectColumn)
		{
			SelectColumn columnRef = (SelectColumn)expr;
			switch (columnRef.getKind())
			{
				case 1:
					writeIdentifier(sql, columnRef.getColumn(0));
					break;
				case 2:
					SqlBuilder columnName = new SqlBuilder();
					columnName.append(SqlNameMapper.truncateToLength(columnRef.getColumn(1), getNameMapper().getNameLimit() - 12));
					columnName.append('_').append(columnRef.getFullName().hashCode());
					writeIdentifier(sql, columnName.toString());
					break;
			}
		}
		else
			throw new ConnectionBusRuntimeException("There's a column which does not have an alias. Probably it's an aggregate or another function. Specify an alias for this select column.");
	}
	
	/**
	 * Returns the query's own columns, or, when they are null on a union, the first sub-query's
	 * columns. It can still return null when there are no sub-queries, which writeColumnList
	 * skips.
	 */
	private ExpressionList getSelectColumns(QueryExpression query)
	{
		ExpressionList columns = query.getColumns();
		if (columns == null && query.isUnion())
		{
			List<QueryExpression> subQueries = query.getSubQueries();
			if (subQueries != null && subQueries.size() > 0)
			{
				QueryExpression subQuery = subQueries.get(0);
				columns = subQuery.getColumns();
			}
		}
		return columns;
	}
	
	/**
	 * LIKE on a String or Enum column wraps the left operand in UPPER(...). Together with
	 * writeComparisonRight upper-casing the pattern, the match then ignores case. A column without
	 * a meta primitive is compared as written, and the base writer's result is returned unchanged.
	 */
	@Override
	protected boolean writeComparisonOperand(IContext context, SqlBuilder sql, ComparisonCondition equality) throws InvalidQueryException
	{
		if (ComparisonCondition.ComparisonOperator.LIKE.equals(equality.getComparisonOperator()) && equality.getLeft() instanceof SelectColumn)
		{
			SelectColumn column = (SelectColumn)equality.getLeft();
			IMetaPrimitive typeOfAttribute = column.getMetaPrimitive();
			if (typeOfAttribute != null && (IMetaPrimitive.PrimitiveType.String == typeOfAttribute.getType() || IMetaPrimitive.PrimitiveType.Enum == typeOfAttribute.getType()))
			{
				sql.append("UPPER(");
				boolean result = super.writeComparisonOperand(context, sql, equality);
				sql.append(')');
				return result;
			}
		}
		return super.writeComparisonOperand(context, sql, equality);
	}
	
	/**
	 * Only LIKE with a String-valued ObjectValue or a StringLiteral is rewritten. The value is
	 * upper-cased with Locale.ENGLISH, so the result does not depend on the JVM locale (e.g. the
	 * Turkish dotted i), and it is stored back into the literal object before writing. A
	 * StringLiteral with a null value is written as is. Everything else uses the base writer.
	 */
	@Override
	protected void writeComparisonRight(IContext context, SqlBuilder sql, ComparisonCondition equality) throws InvalidQueryException
	{
		boolean written = false;
		if (ComparisonCondition.ComparisonOperator.LIKE.equals(equality.getComparisonOperator()))
		{	
			if (equality.getRight() instanceof ObjectValue)
			{
				ObjectValue literal = (ObjectValue)equality.getRight();
				Object value = literal.getValue();
				if (value instanceof String)
				{
					literal.setValue(((String)value).toUpperCase(Locale.ENGLISH));
					writeStringLiteral(sql, literal);
					written = true;
				}
			}
			else if (equality.getRight() instanceof StringLiteral)
			{
				StringLiteral literal = (StringLiteral)equality.getRight();
				if (literal.getValue() != null)
					literal.setValue(literal.getValue().toUpperCase(Locale.ENGLISH));
				writeLiteral(sql, literal);
				written = true;
			}
		}
		if (!written )
			super.writeComparisonRight(context, sql, equality);
	}
	
	/**
	 * Finishes a query after its body has been built. Without paging it writes ORDER BY, possibly
	 * with rewritten items. With paging, the header is rendered into a separate builder and
	 * inserted at position 0, and the filter is appended, so the existing text becomes the
	 * innermost query.
	 */
	@Override
	public void renderQueryTail(IContext context, SqlBuilder sql, QueryExpression query) throws InvalidQueryException
	{
		OrderBy orderBy = query.getOrderBy();
		if (orderBy != null && orderBy.size() > 0)
		{
			if ((query.getOffset() <= 0) && (query.getLimit() <= 0))
			{
				writeOrderBy(sql, query.getOrderBy());
				OrderBy newOrderBy = orderBy;
				// When the first sub-query is itself ordered and paged, outer order items are
				// matched against its order items. An equal column is kept. A column whose full
				// name equals the source alias of a kind>1 sub-query column becomes the position
				// (column count + 1), e.g. 3 columns give ORDER BY 4, the slot where the wrapper's
				// SELECT * puts "_ROWNUMBER". Unmatched items are kept.
				if (query.getSubQueries() != null)
				{
					QueryExpression subQuery = query.getSubQueries().get(0);
					if (subQuery.getOrderBy() != null && (subQuery.getLimit() > 0L || subQuery.getOffset() > 0L))
					{
						newOrderBy = new OrderBy();
						for (OrderItem orderByItem : orderBy)
						{
							boolean orderBySubQuery = false;
							if (orderByItem.getExpression() instanceof SelectColumn)
							{
								SelectColumn orderByColumn = (SelectColumn)orderByItem.getExpression();
								for (OrderItem subQueryOrderBy : subQuery.getOrderBy())
								{
									if (subQueryOrderBy.getExpression() instanceof SelectColumn)
									{
										SelectColumn column = (SelectColumn)subQueryOrderBy.getExpression();
										if (orderByColumn.equals(column))
										{
											newOrderBy.addItem(orderByItem);
											orderBySubQuery = true;
											break;
										}
										if ((column.getKind() > 1) && (column.getSourceAlias().equals(orderByColumn.getFullName())))
										{
											OrderItem subQueryItem = orderByItem.copy();
											subQueryItem.setExpression(new LongValue(subQuery.getColumns().size() + 1));
											newOrderBy.addItem(subQueryItem);
											orderBySubQuery = true;
											break;
										}
									}
								}
							}
							if (!orderBySubQuery)
								newOrderBy.addItem(orderByItem);
						}
					}
				}
				writeOrderItems(context, sql, newOrderBy);
			}
			else
			{
				SqlBuilder sb = new SqlBuilder();
				writeRowNumberHeader(sb, query, context);
				sql.insert(0, sb);
				writeRowNumberFilter(sql, query);
			}
		}
		else if ((query.getOffset() > 0L) || (query.getLimit() > 0L))
		{
			SqlBuilder sb = new SqlBuilder();
			writeRowNumberHeader(sb, query, context);
			sql.insert(0, sb);
			writeRowNumberFilter(sql, query);
		}
	}
	
	@Override
	public void renderUnionPart(IContext context, SqlBuilder sql, QueryExpression query) throws InvalidQueryException
	{
		// Union branches are rendered exactly like a top-level query part, including their own
		// paging wrapper.
		renderQueryPart(context, sql, query);
	}
	
	@Override
	protected void writeFunction(IContext context, SqlBuilder builder, FunctionExpression function) throws InvalidQueryException
	{
		// nextvalue renders as "name".NEXTVAL. Its first argument must be a StringLiteral holding
		// the sequence name, otherwise the cast throws ClassCastException. The name is quoted
		// exactly as given.
		String functionName = function.getFunctionName();
		if ("nextvalue".equals(functionName))
		{
			builder.append("\"");
			builder.append(((StringLiteral)function.expressionIterator().next()).getValue());
			builder.append("\".NEXTVAL");
		}
		else
			super.writeFunction(context, builder, function);
	}

	@Override
	protected void writeSubstring(IContext context, SqlBuilder builder, FunctionExpression function) throws InvalidQueryException
	{
		// Takes the string and the length as the first two arguments. Oracle's SUBSTR treats start
		// position 0 like 1, so this yields the first length characters.
		builder.append("SUBSTR(");
		ListIterator<Expression> iterator = function.expressionIterator();
		Expression createdString = iterator.next();
		Expression length = iterator.next();
		writeExpression(context, builder, createdString);
		builder.append(", 0, ");
		writeExpression(context, builder, length);
		builder.append(')');
	}

	@Override
	protected void writeExpressionList(IContext context, SqlBuilder sql, CompositeExpression expressionList) throws InvalidQueryException
	{
		// The second expression's operator selects the form. BITOR becomes a + b - BITAND(a, b):
		// for 5 and 3 this gives 5 + 3 - 1 = 7, which equals 5 | 3. More than two operands raise
		// InvalidQueryException before anything is written.
		if ((expressionList.getExpressions().size() > 1) && (expressionList.getExpressions().get(1).getOperator() != null))
		{
			Expression.Operator operator = expressionList.getExpressions().get(1).getOperator();
			if (Expression.Operator.BITAND.equals(operator) || Expression.Operator.BITOR.equals(operator))
			{
				if (expressionList.getExpressions().size() > 2)
					throw new InvalidQueryException("Only two parameters supported for bitwise functions.");
				if (Expression.Operator.BITOR.equals(operator))
                {
					writeExpressionBody(context, sql, expressionList.getExpressions().get(0));
					sql.append(" + ");
					writeExpressionBody(context, sql, expressionList.getExpressions().get(1));
					sql.append(" - ");
                }
				sql.append("BITAND(");
				writeExpressionBody(context, sql, expressionList.getExpressions().get(0));
				sql.append(", ");
				writeExpressionBody(context, sql, expressionList.getExpressions().get(1));
				sql.append(')');
			}
			else if (Expression.Operator.MODULO.equals(operator))
				writeModuloFunction(context, sql, expressionList);
			else
				super.writeExpressionList(context, sql, expressionList);
		}
		else
			super.writeExpressionList(context, sql, expressionList);
	}
	
	@Override
	protected void writeDatePartExpression(IContext context, SqlBuilder sql, DatePart part, Expression expr) throws InvalidQueryException
	{
		// Every part is read after shifting the value into the session time zone. SECOND is
		// floored because EXTRACT(SECOND ...) keeps the fraction. WEEKDAY maps TO_CHAR 'D' through
		// MOD(d, 7) + 1, so 7 becomes 1 and 1 becomes 2. Parts not listed append nothing.
		switch (part)
		{
		case SECOND:
			sql.append("floor(");
			writeExtract(sql, "SECOND", expr, context);
			sql.append(')');
			break;
		case MILLISECOND:
			writeCastToNumber(sql, "FF3", expr, context);
			break;
		case DAY:
			writeExtract(sql, "DAY", expr, context);
			break;
		case MINUTE:
			writeExtract(sql, "MINUTE", expr, context);
			break;
		case MONTH:
			writeExtract(sql, "MONTH", expr, context);
			break;
		case YEAR:
			writeExtract(sql, "YEAR", expr, context);
			break;
		case HOUR:
			writeExtract(sql, "HOUR", expr, context);
			break;
		case DAYOFYEAR:
			writeCastToNumber(sql, "DDD", expr, context);
			break;
		case QUARTER:
			writeCastToNumber(sql, "Q", expr, context);
			break;
		case WEEK:
			writeCastToNumber(sql, "WW", expr, context);
			break;
		case WEEKDAY:
			sql.append("MOD(");
			writeCastToNumber(sql, "D", expr, context);
			sql.append(", 7) + 1");
			break;
		}
	}
	
	/*
	 * 'EXTRACT(' part 'FROM ' expression ')'
	 */
	private void writeExtract(SqlBuilder sql, String extractString, Expression expr, IContext context) throws InvalidQueryException
	{
		sql.append("EXTRACT(");
        sql.append(extractString);
        sql.append(" FROM ");
    	writeTimezoneOffset(sql, expr, context);
        sql.append(')');
	}
	
	
	/*
	 * 'CAST(TO_CHAR(' expression ', ' format ') AS number(10))'
	 */
	private void writeCastToNumber(SqlBuilder sql, String formatString, Expression expr, IContext context) throws InvalidQueryException
	{
		// The formatted text is cast to a number: for example '003' from FF3 becomes 3, and '2'
		// from Q becomes 2.
		sql.append("CAST(");
		sql.append("TO_CHAR(");
		writeTimezoneOffset(sql, expr, context);
		sql.append(", '").append(formatString).append("') AS number(10))");
	}
	
	/*
	 * expression shifted by the hour and minute offset of the session time zone
	 */
	private void writeTimezoneOffset(SqlBuilder sql, Expression expr, IContext context) throws InvalidQueryException
	{
		// The zone is looked up from the context on each call, and the expression is written three
		// times: as the base and inside each FROM_TZ. FROM_TZ reads the value as local time in
		// that zone, and its hour and minute offsets are added as intervals. A zone at +05:30 adds
		// 5 hours and 30 minutes; a negative offset subtracts.
		String tzString = TimeZoneUtil.getSessionTimeZone(context).getID();
    	writeExpression(context, sql, expr);
    	sql.append(" + NUMTODSINTERVAL(");
    	sql.append("EXTRACT(");
    	sql.append("TIMEZONE_HOUR FROM ");
    	sql.append("FROM_TZ(");
    	writeExpression(context, sql, expr);
    	sql.append(", '").append(tzString).append("'");
    	sql.append(")");
    	sql.append(")");
    	sql.append(", 'HOUR'");
    	sql.append(")");
    	sql.append(" + NUMTODSINTERVAL(");
    	sql.append("EXTRACT(");
    	sql.append("TIMEZONE_MINUTE FROM ");
    	sql.append("FROM_TZ(");
    	writeExpression(context, sql, expr);
    	sql.append(", '").append(tzString).append("'");
    	sql.append(")");
    	sql.append(")");
    	sql.append(", 'MINUTE'");
    	sql.append(")");
	}
	
	/**
	 * Coarser parts are built from finer ones. MONTH is the YEAR difference * 12 plus the
	 * difference of the month parts: with year parts 1 apart and months 11 and 2, that is 12 + 2 -
	 * 11 = 3. QUARTER uses * 4. YEAR writes no prefix and only subtracts year parts. DAY,
	 * DAYOFYEAR, WEEKDAY, HOUR, MINUTE and SECOND come straight from EXTRACT(DAY ...) and skip the
	 * part subtraction.
	 */
	@Override
	protected void writeDateDiffExpression(IContext context, SqlBuilder sql, DatePart part, Expression fromExpr, Expression toExpr) throws InvalidQueryException
	{
		/*
		 * write:
		 *    'EXTRACT(DAY FROM ' to - from ')'		// days
		 * + '* 24'  								// hours
		 * + '* 1440' 								// minutes
		 * + '* 86400' 								// seconds
		 * + '+ (diff seconds * 1000)'				// milliseconds
		 * + and add date parts...
		 */
		boolean subtractDateParts = true;
		switch (part)
		{
		case SECOND:
			sql.append("EXTRACT(DAY FROM ");
			sql.append('(');
			writeExpression(context, sql, toExpr);
			sql.append(" - ");
			writeExpression(context, sql, fromExpr);
            sql.append(')');
			sql.append(" * 86400)");
			subtractDateParts = false;
			break;
		// The recursion writes the SECOND form, then leaves ' + ' open for the FF3 millisecond
		// difference appended after the switch.
		case MILLISECOND:
			sql.append('(');
			writeDateDiffExpression(context, sql, DatePart.SECOND, fromExpr, toExpr);
            sql.append(')');
            sql.append(" * 1000");
            sql.append(" + ");
			break;
		case DAY:
		case DAYOFYEAR:
		case WEEKDAY:
			sql.append("EXTRACT(DAY FROM ");
			writeExpression(context, sql, toExpr);
			sql.append(" - ");
			writeExpression(context, sql, fromExpr);
            sql.append(')');
			subtractDateParts = false;
			break;
		case MINUTE:
			sql.append("EXTRACT(DAY FROM ");
			sql.append('(');
			writeExpression(context, sql, toExpr);
			sql.append(" - ");
			writeExpression(context, sql, fromExpr);
            sql.append(')');
            sql.append(" * 1440)");
			subtractDateParts = false;
			break;
		case HOUR:
			sql.append("EXTRACT(DAY FROM ");
			sql.append('(');
			writeExpression(context, sql, toExpr);
			sql.append(" - ");
			writeExpression(context, sql, fromExpr);
            sql.append(')');
            sql.append(" * 24)");
			subtractDateParts = false;
			break;
		case WEEK:
			// TRUNC(x, 'YEAR') gives the first day of each value's year. Whole weeks between those
			// days are added to the WW difference written after the switch.
			FunctionExpression fromExtract = new FunctionExpression("TRUNC");
			fromExtract.addExpression(fromExpr);
			fromExtract.addArgument(", 'YEAR'");
			FunctionExpression toExtract = new FunctionExpression("TRUNC");
			toExtract.addExpression(toExpr);
			toExtract.addArgument(", 'YEAR'");
			sql.append("CAST((");
			writeExpression(context, sql, toExtract);
			sql.append(" - ");
			writeExpression(context, sql, fromExtract);
            sql.append(") / 7 AS number(10))");
            sql.append(" + ");
            break;
		case MONTH:
			sql.append('(');
			writeDateDiffExpression(context, sql, DatePart.YEAR, fromExpr, toExpr);
            sql.append(')');
            sql.append(" * 12");
            sql.append(" + ");
            break;
		case QUARTER:
			sql.append('(');
			writeDateDiffExpression(context, sql, DatePart.YEAR, fromExpr, toExpr);
            sql.append(')');
            sql.append(" * 4");
            sql.append(" + ");
            break;
		case YEAR:
            break;
		}
		// Cases that left an open ' + ', and YEAR, finish here with part(to) - part(from). Both
		// sides are shifted into the session zone by writeDatePartExpression.
		if (subtractDateParts)
		{
    		writeDatePartExpression(context, sql, part, toExpr);
    		sql.append(" - ");
    		writeDatePartExpression(context, sql, part, fromExpr);
		}
	}
	
	/*
	 * 'CASE' [expr] [WHEN expr 'THEN' expr]+ [ELSE expr] 'END'
	 */
	@Override
	protected void writeCase(IContext context, SqlBuilder sql, CaseExpression expression) throws InvalidQueryException
	{
		// In a simple CASE, WHEN values that are StringLiterals or String-typed ObjectValues are
		// wrapped in TO_NCHAR, so they are compared as national character text. Other WHEN values
		// are written unchanged.
		if (expression.getOperand() != null)
		{
			sql.append("CASE");
			if (expression.getOperand() != null)
				writeExpression(context, (SqlBuilder) sql.append(' '), expression.getOperand());
			for (CaseExpression.WhenClause when : expression.getWhenClauses())
			{
				Expression caseExpression = when.getWhen();
				if (caseExpression instanceof ObjectValue)
				{
					if (((ObjectValue)caseExpression).getPrimitiveType() == IMetaPrimitive.PrimitiveType.String)
					{
						FunctionExpression castExpression = new FunctionExpression("TO_NCHAR");
						castExpression.addExpression(caseExpression);
						caseExpression = castExpression;
					}
				}
				else if (caseExpression instanceof StringLiteral)
				{
					FunctionExpression castExpression = new FunctionExpression("TO_NCHAR");
					castExpression.addExpression(caseExpression);
					caseExpression = castExpression;
				}
				writeExpression(context, (SqlBuilder) sql.append(" WHEN "), caseExpression);
				writeExpression(context, (SqlBuilder) sql.append(" THEN "), when.getThen());
			}
			if (expression.getElseExpression() != null)
				writeExpression(context, (SqlBuilder) sql.append(" ELSE "), expression.getElseExpression());
			sql.append(" END");
		}
		else
		{
			sql.append("CASE");
			for (CaseExpression.WhenClause when : expression.getWhenClauses())
			{
				Expression caseExpression = when.getWhen();
				// A searched CASE needs a condition, and booleans render as 1 or 0, so a bare
				// boolean WHEN becomes literal = TRUE (1 = 1 or 0 = 1). The literal's operator is
				// kept on the comparison.
				if ((caseExpression instanceof BooleanLiteral))
				{
					ComparisonCondition comparison = new ComparisonCondition(ComparisonCondition.ComparisonOperator.EQUAL);
					comparison.setOperator(caseExpression.getOperator());
					comparison.setLeft(caseExpression);
					comparison.setRight(BooleanLiteral.getTrue());
					caseExpression = comparison;
				}
				writeExpression(context, (SqlBuilder) sql.append(" WHEN "), caseExpression);
				writeExpression(context, (SqlBuilder) sql.append(" THEN "), when.getThen());
			}
			if (expression.getElseExpression() != null)
				writeExpression(context, (SqlBuilder) sql.append(" ELSE "), expression.getElseExpression());
			sql.append(" END");
		}
	}
	
	@Override
	protected void writeDataType(SqlBuilder sql, OqlDataType dataType)
	{
		// Types not listed write nothing. BOOLEAN uses number(1), matching the 1/0 literals.
		// DATETIME keeps three fractional digits, i.e. milliseconds, like date literals.
		switch (dataType)
		{
			case STRING:
				// A string cast takes the longest nvarchar2, MAX_STRING_LENGTH.
				sql.append("nvarchar2(" + MAX_STRING_LENGTH + ")");
				break;
			case FLOAT:
				sql.append("binary_double");
				break;
			case INTEGER:
				sql.append("number(11)");
                break;
			case BOOLEAN:
				sql.append("number(1)");
				break;
			case LONG:
				sql.append("number(20)");
				break;
			case DATETIME:
				sql.append("TIMESTAMP(3)");
				break;
		}
	}
	
	@Override
	protected void writeBooleanLiteral(SqlBuilder sql, BooleanLiteral literal)
	{
		// true becomes 1 and false 0, the values a number(1) BOOLEAN cast holds.
		sql.append(literal.getValue() ? 1 : 0);
	}
	
	@Override
	protected void writeDateLiteral(SqlBuilder sql, DateLiteral literal)
	{
		// The literal has millisecond precision, and it is formatted in the JVM default time zone.
		sql.append(String.format("timestamp'%s'", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(literal.getDate())));
	}
	
	@Override
	protected void writeAggregate(IContext context, SqlBuilder sql, AggregateExpression aggregateExpr) throws InvalidQueryException
	{
		// MIN and MAX over a boolean are computed on the value cast to number(11), and the result
		// is cast back to number(1); e.g. MAX over 0, 1, 0 gives 1. DISTINCT stays inside the
		// aggregate. Other aggregates and types use the base writer.
		if (IMetaPrimitive.PrimitiveType.Boolean.equals(aggregateExpr.getExpression().getPrimitiveType()) && 
			(AggregateExpression.AggregateType.MIN.equals(aggregateExpr.getType()) || AggregateExpression.AggregateType.MAX.equals(aggregateExpr.getType())))
		{
			sql.append("CAST(");
			sql.append(aggregateExpr.getType().toString());
			sql.append('(');
			if (aggregateExpr.isDistinct())
				sql.append("DISTINCT ");
			sql.append("CAST(");
			writeExpression(context, sql, aggregateExpr.getExpression());
			sql.append(" AS ");
			writeDataType(sql, OqlDataType.INTEGER);
			sql.append(")) AS ");
			writeDataType(sql, OqlDataType.BOOLEAN);
			sql.append(')');
		}
		else
			super.writeAggregate(context, sql, aggregateExpr);
	}
	
	/**
	 * Order items are written by their alias when it is non-empty, so ORDER BY refers to the
	 * select item's name; an empty alias counts as none and the full expression is written
	 * instead. LOB-sized string columns are wrapped in dbms_lob.substr in both cases, and
	 * writeSortOrder is handed on unchanged.
	 */
	@Override
	protected void writeOrderItemsWithDirection(IContext context, SqlBuilder sql, OrderBy orderBy, boolean writeSortOrder) throws InvalidQueryException
	{
		writeOrderItemsUsing(context, sql, new ExpressionWriter()
		{
			@Override
			public void writeExpression(IContext context, SqlBuilder builder, Expression expression) throws InvalidQueryException
			{
				boolean substrWritten = false;
				if (expression instanceof SelectColumn)
				{
					SelectColumn column = (SelectColumn)expression;
					if (needsLobSubstr(column))
					{
						substrWritten = true;
					}
				}
				if (substrWritten)
					builder.append("dbms_lob.substr(");
				if (expression.getAlias() != null && !expression.getAlias().equals(""))
					OracleSqlGenerator.this.writeIdentifier(builder, expression.getAlias());
				else
					OracleSqlGenerator.this.writeExpression(context, builder, expression);
				if (substrWritten)
					builder.append(')');
			}
			
		}, orderBy, writeSortOrder);
	}
	
	/**
	 * Used for DISTINCT selects. Every column goes through its reference form, and any non-empty
	 * alias follows after a space without the AS keyword.
	 */
	private void writeColumnsWithoutAlias(SqlBuilder sql, ExpressionList columns, IContext context) throws InvalidQueryException
	{
		writeSelectItems(sql, columns, false, context);
	}
	
	/**
	 * Writes nothing for a null or empty list; otherwise it writes the first item, then
	 * separator-plus-item for each further one.
	 */
	private void writeSelectItems(SqlBuilder builder, ExpressionList exprList, boolean withAliasInFront, IContext context) throws InvalidQueryException
	{
		if (exprList == null || exprList.size() <= 0)
			return;
		writeSelectItemWithAlias(builder, exprList.get(0), withAliasInFront, context);
		for (int i = 1; i < exprList.size(); i++)
		{
			writeColumnSeparator(builder);
			writeSelectItemWithAlias(builder, exprList.get(i), withAliasInFront, context);
		}
	}
	
	/**
	 * Unlike writeSelectItem, a column always uses its reference form, which for kind 2 already is
	 * the generated name, and only non-empty aliases are appended.
	 */
	private void writeSelectItemWithAlias(SqlBuilder sql, Expression expr, boolean withAliasInFront, IContext context) throws InvalidQueryException 
	{
		if (expr instanceof SelectColumn)
		{
			SelectColumn columnRef = (SelectColumn)expr;
			writeColumnReference(sql, columnRef);
		}
		else
			writeExpression(context, sql, expr);
		String alias = expr.getAlias();
		if (alias != null && !alias.equals("")) 
		{
			sql.append(" ");
			if (withAliasInFront)
				sql.append("AS ");
			writeIdentifier(sql, expr.getAlias());
		}
	}
	
	/**
	 * Writes the column by its name from writeColumn, wrapped in dbms_lob.substr(...) when it is a
	 * LOB-sized string.
	 */
	private void writeColumnReference(SqlBuilder sql, SelectColumn columnRef)
	{
		if (needsLobSubstr(columnRef))
		{
			sql.append("dbms_lob.substr(");
			writeColumn(sql, columnRef);
			sql.append(')');
		}
		else
			writeColumn(sql, columnRef);
	}
	
	/**
	 * True only for String attributes whose length is 0 or above MAX_STRING_LENGTH: lengths 0 and
	 * 2500 give true, while 2000 and 200 give false. A column without a meta primitive never needs
	 * it.
	 */
	private boolean needsLobSubstr(SelectColumn columnRef)
    {
    	IMetaPrimitive typeOfAttribute = columnRef.getMetaPrimitive();
		if (typeOfAttribute != null && IMetaPrimitive.PrimitiveType.String.equals(typeOfAttribute.getType()) && (typeOfAttribute.getLength() == 0 || typeOfAttribute.getLength() > MAX_STRING_LENGTH))
    	{
    		return true;
    	}
    	return false;
    }
}
