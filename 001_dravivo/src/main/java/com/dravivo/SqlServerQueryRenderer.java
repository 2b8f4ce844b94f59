/*
 * Renders query objects as SQL Server T-SQL; it hands '[' and ']' to the base renderer and uses +
 * as the concatenation operator. Public renderSelect first tries a sys.partitions row-count
 * shortcut, then renders offset queries as a ROW_NUMBER subquery wrapped around the full select,
 * and otherwise writes a plain select with TOP for a limit. renderOrderBy applies the same
 * wrapping to SQL that is already rendered, by inserting the row-number prefix at the front and
 * appending the paging filter, so renderRowNumberSubquery and renderPagingWhere are always used as
 * a pair. Date parts, bitwise operators, boolean aggregates, CASE, sequences and batch output get
 * SQL Server specific forms, and a static flag shared by all instances decides whether dates are
 * converted to the session time zone.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.DatePartType;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang3.SystemUtils;

/**
 * Renders queries in SQL Server syntax.
 */
public class SqlServerQueryRenderer extends BaseSqlRenderer
{
    /**
     * Static, so setting it changes date rendering for every renderer in the process; it starts as
     * false.
     */
    private static boolean useLocalTimezone = false;

    /**
     * Name of the function in the dbo schema that renderLocalDateTimeColumn wraps date expressions
     * in.
     */
    public static final String TO_LOCAL_DATETIME_FUNCTION =
            "mx_toLocalDateTime";

    public SqlServerQueryRenderer(NameGenerator nameGenerator)
    {
        super('[', ']', nameGenerator);
        setConcatOperator("+");
    }

    @Override
    public void renderSelect(IContext context, ParameterizedSql sql,
            SelectQuery query) throws InvalidQueryException
    {
        // A plain count on a single table is answered from the row counts
        // kept in sys.partitions.

        boolean handled = isRowCountQuery(sql, query);

        // When the shortcut applies, the count SQL is already in sql and nothing more may be
        // added.
        if (handled) {
            return;
        }

        // An offset needs ROW_NUMBER paging; a limit alone is handled by TOP in the plain select.
        if (query.getOffset() > 0) {
            renderPagedQuery(sql, query, context);
            return;
        }

        OrderByTerms orderBy = query.getOrderByTerms();

        boolean orderByPart = false;
        if (orderBy != null && orderBy.size() > 0) {
            orderByPart = true;
        }
        // ORDER BY is written only when terms exist; the columns are rendered without context
        // aliases, and TOP is allowed.
        renderSelect(sql, query, orderByPart, false, true, context);
    }

    private boolean isRowCountQuery(ParameterizedSql sql, SelectQuery query)
    {
        boolean handled = false;
        // The shortcut requires a single select column and no offset, limit, join, grouping or
        // where clause, because sys.partitions holds only the table's total row count.
        if ((query.getSelectColumns().size() == 1) && (query.getOffset() <= 0) &&
                query.getLimit() <= 0 && query.getJoin() == null && query
                .getGroupColumns() == null && query.getWhere() == null) {
            SelectColumn column = query.getSelectColumns().get(0);
            if (column instanceof AggregateExpr) {
                AggregateExpr expr = (AggregateExpr) column;
                // Only a COUNT on the id column qualifies, distinct or not, since id is never null.
                if (expr.getExpr() instanceof SelectorLocation && AggregateExpr.AggregateFunction.COUNT.equals(expr.getAggregateFunction()) && "id".equalsIgnoreCase(((SelectorLocation) expr.getExpr()).getLastElement())) {
                    FromClause fromClause = query.getFrom();
                    // More than one FROM element, or an element that is not a plain location,
                    // falls through with handled still false.
                    if (fromClause.getElements().size() == 1) {
                        FromClauseElement element = (FromClauseElement) fromClause.getElements().get(0);
                        if (element instanceof FromLocation) {
                            // Row counts are summed over partitions; index_id below 2 keeps only
                            // the heap or clustered index, so each row is counted once rather than
                            // once per index.
                            sql.append("SELECT SUM(rows)").append(SystemUtils.LINE_SEPARATOR);
                            sql.append("FROM sys.partitions ").append(SystemUtils.LINE_SEPARATOR);
                            sql.append("WHERE index_id < 2 ").append(SystemUtils.LINE_SEPARATOR);
                            sql.append("AND OBJECT_NAME(object_id) = '");
                            // The table name is written as a quoted string compared with
                            // OBJECT_NAME, not as an identifier; for a table sales this gives
                            // OBJECT_NAME(object_id) = 'sales'.
                            sql.append((((FromLocation) element).getName()));
                            sql.append("' GROUP BY object_id ");
                            handled = true;
                        }
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Shared by plain and paged rendering: orderByPart adds ORDER BY, contextColumns renders
     * columns with [entity$attribute] aliases through renderSelectColumns, and applyLimit allows
     * TOP.
     */
    private void renderSelect(ParameterizedSql sql, SelectQuery query, boolean orderByPart, boolean contextColumns, boolean applyLimit, IContext context) throws InvalidQueryException
    {
        // SELECT
        appendSelectKeyword(sql, query.isDistinct());

        // For a limit of 10 this writes TOP (10) after the select keyword; a limit of 0 or less
        // writes no TOP.
        if (applyLimit && query.getLimit() > 0) {
            sql.append("TOP (").append(query.getLimit()).append(") ");
        }

        if (contextColumns) {
            renderSelectColumns(sql, query.getSelectColumns(), context);
        } else {
            renderColumns(context, sql, query.getSelectColumns());
        }

        // Paged queries and limited distinct queries also select the order-by
        // columns that are not in the main part of the query
        if (contextColumns || (query.isDistinct() && applyLimit)) {
            // The outer ROW_NUMBER ordering, and DISTINCT combined with ORDER BY, can only refer
            // to columns the select returns, so order-by columns missing from the select list are
            // added here.
            OrderByTerms orderBy = query.getOrderByTerms();
            if (orderBy != null && orderBy.size() > 0) {
                // determine ordercolumns that are not in the main query
                SelectColumns extraOrderByColumns = null;
                SelectColumns mainColumns = query.getSelectColumns();
                for (OrderByTerm orderByTerm : query.getOrderByTerms()) {
                    SelectColumn col = orderByTerm.getField();
                    // contains relies on SelectColumn equality, so a column already selected is
                    // not added a second time.
                    if (!mainColumns.contains(col)) {
                        if (extraOrderByColumns == null) {
                            extraOrderByColumns = new SelectColumns();
                        }
                        if (col instanceof SubQuery) {
                            // An unaliased subquery is copied and aliased "o" plus the original
                            // term's hash code, the same name the row-number column renderer
                            // writes for subquery terms; the copy leaves the query's own term
                            // without an alias.
                            if (col.getAlias() == null) {
                                col = new SubQuery(((SubQuery) col).getQuery());
                                col.setOperatorType(orderByTerm.getField().getOperatorType());
                                col.setAlias("o" + orderByTerm.getField().hashCode());
                            }
                        }
                        extraOrderByColumns.addColumns(col);
                    }
                }

                // render the extra order-by columns
                if (extraOrderByColumns != null) {
                    // A separator is needed because the main columns have just been written.
                    appendSeparator(sql);
                    if (contextColumns) {
                        renderSelectColumns(sql, extraOrderByColumns, context);
                    } else {
                        renderColumns(context, sql, extraOrderByColumns);
                    }
                }
            }
        }

        // FROM
        renderFromClause(context, sql, query.getFrom());

        // JOIN
        renderJoinClause(context, sql, query.getJoin());

        // WHERE
        appendWhere(sql, query.getWhere());
        // Each clause is written as its keyword first and its content second; HAVING reuses the
        // where-clause renderer for its content.
        renderWhereClause(context, sql, query.getWhere());

        // GROUP BY
        appendGroupBy(sql, query.getGroupColumns());
        renderGroupByColumns(context, sql, query.getGroupColumns());

        // HAVING
        appendHaving(sql, query.getHaving());
        renderWhereClause(context, sql, query.getHaving());

        // Paged rendering passes false here because SQL Server rejects ORDER BY in a derived table
        // without TOP; the ordering goes into ROW_NUMBER instead.
        if (orderByPart) {
            // ORDER BY
            appendOrderBy(sql, query.getOrderByTerms());
            renderOrderByTerms(context, sql, query.getOrderByTerms());
        }
    }

    /**
     * Writes the opening half of a paged query: SELECT * FROM (SELECT columns, ROW_NUMBER() OVER
     * (ORDER BY ...) AS _ROWNUMBER FROM ( . The caller must then write the inner select and call
     * renderPagingWhere, which closes both open parentheses.
     */
    private void renderRowNumberSubquery(ParameterizedSql sql,
            SelectQuery query, IContext context) throws InvalidQueryException
    {
        sql.append("SELECT * FROM (");
        appendSelectKeyword(sql, false);

        SelectColumns selectColumns = resolveSelectColumns(query);

        // Only names or aliases are listed, because the outer select reads from a derived table
        // whose columns carry those names.
        renderColumnList(sql, selectColumns);

        sql.append(", ROW_NUMBER() OVER (");
        // ORDER BY

        OrderByTerms orderByTerms = query.getOrderByTerms();
        // Without order-by terms, rows are numbered by the first result column, using its alias or
        // its name; any other kind of first column throws.
        if ((orderByTerms == null) || (orderByTerms.size() == 0)) {
            orderByTerms = new OrderByTerms();

            SelectColumn resultColumn = selectColumns.get(0);
            SelectorLocation orderByExpr;
            if (resultColumn.getAlias() != null) {
                orderByExpr = new SelectorLocation(resultColumn.getAlias());
            } else if (resultColumn instanceof SelectorLocation) {
                SelectorLocation firstColumn = (SelectorLocation) resultColumn;
                orderByExpr = new SelectorLocation(firstColumn.getName());
            } else {
                throw new ConnectionBusRuntimeException(
                        "Limiting results in SQL Server isn't supported for this "
                        + "type union queries.");
            }

            orderByTerms.addTerm(new OrderByTerm(orderByExpr));
        }

        appendOrderBy(sql, orderByTerms);
        // Order columns are named as the inner select exposes them: the alias first, then
        // [entity$attribute] for two-part selectors, then "o" plus hash code for subqueries,
        // matching the aliases chosen in renderSelect.
        renderOrderByList(context, sql, new SelectColumnRenderer()
        {
            @Override
            public void renderColumn(IContext ctx, ParameterizedSql sql, SelectColumn column)
                    throws InvalidQueryException
            {
                if (column.getAlias() != null) {
                    appendIdentifier(sql, column.getAlias());
                } else if (column instanceof SelectorLocation) {
                    SelectorLocation location = (SelectorLocation) column;
                    switch (location.size()) {
                        case 1:
                            appendIdentifier(sql, location.get(0));
                            break;
                        case 2:
                            appendIdentifier(sql, location.get(0) + '$' +
                                    location.get(1));
                            break;
                    }
                } else if (column instanceof SubQuery) {
                    appendIdentifier(sql, "o" + column.hashCode());
                } else {
                    throw new InvalidQueryException(
                            "Unknown type of order by expression: '" + column + "'");
                }
            }
        }, orderByTerms, false);

        // The numbering column is named _ROWNUMBER, which renderPagingWhere filters on.
        sql.append(") AS _ROWNUMBER ");

        sql.append("FROM (");
    }

    /**
     * Closes the two derived tables and filters on the row number, which starts at 1. An offset of
     * 20 with a limit of 10 gives _ROWNUMBER >= 21 AND _ROWNUMBER < 31, rows 21 to 30; an offset
     * of 0 with a limit of 10 gives _ROWNUMBER < 11. Callers invoke it only when the offset or the
     * limit is positive, so WHERE is always followed by a condition.
     */
    private void renderPagingWhere(ParameterizedSql sql, SelectQuery query)
    {
        // Finalize the subQuery and Render the where clause for the paging result
        sql.append(") AS _T1) AS _T2 WHERE");

        long offset = query.getOffset();
        long limit = query.getLimit();

        if (query.getOffset() > 0) {
            sql.append(" _ROWNUMBER >= ");
            sql.append(query.getOffset() + 1);

            if (limit > 0) {
                sql.append(" AND");
            }
        }

        if (limit > 0) {
            sql.append(" _ROWNUMBER < ");
            // A negative offset counts as 0 when computing the upper bound.
            sql.append((offset < 0 ? 0 : offset) + 1 + limit);
        }
    }

    /**
     * Produces one complete statement: the row-number prefix, then the inner select with context
     * aliases and extra order-by columns but no TOP and no ORDER BY, then the paging filter.
     */
    private void renderPagedQuery(ParameterizedSql sql, SelectQuery select, IContext ctx) throws InvalidQueryException
    {
        // Subquery
        renderRowNumberSubquery(sql, select, ctx);

        //render the Select Query all the way, sofar without order-by
        renderSelect(sql, select, false, true, false, ctx);

        // Render the where clause for the paging result
        renderPagingWhere(sql, select);
    }

    /**
     * Writes each column's expression followed by its alias, with separators between columns; a
     * null list writes nothing.
     */
    protected void renderSelectColumns(ParameterizedSql sql,
            SelectColumns columns, IContext context) throws InvalidQueryException
    {
        if (columns != null) {
            for (int i = 0; i < columns.size(); i++) {
                SelectColumn column = columns.get(i);
                if (i > 0) {
                    appendSeparator(sql);
                }
                renderSelectColumn(sql, column, context);
            }
        }
    }

    protected void renderSelectColumn(ParameterizedSql sql,
            SelectColumn column, IContext context) throws InvalidQueryException
    {
        renderColumnExpression(context, sql, column);
        // An explicit alias wins; otherwise only two-part selectors get an alias, and one-part
        // selectors keep their plain name.
        if (column.getAlias() != null) {
            // Alias
            sql.append(' ');
            appendIdentifier(sql, column.getAlias());
        } else if (column instanceof SelectorLocation) {
            SelectorLocation location = (SelectorLocation) column;
            // Qualified columns get an alias of the form [entity$attribute]
            if (location.size() == 2) {
                sql.append(" ");
                appendIdentifier(sql, location.get(0) + '$' +
                        location.get(1));
            }
        }
    }

    /**
     * Writes names only, for the outer select of a paged query; unlike renderSelectColumns it
     * never writes expressions.
     */
    protected void renderColumnList(ParameterizedSql sql, SelectColumns columns)
    {
        if (columns != null) {
            for (int i = 0; i < columns.size(); i++) {
                SelectColumn column = columns.get(i);
                if (i > 0) appendSeparator(sql);
                renderColumnName(sql, column);
            }
        }
    }

    protected void renderColumnName(ParameterizedSql sql, SelectColumn column)
    {
        if (column.getAlias() != null) {
            appendIdentifier(sql, column.getAlias());
        } else if (column instanceof SelectorLocation) {

            SelectorLocation location = (SelectorLocation) column;

            switch (location.size()) {
                case 1:
                    appendIdentifier(sql, location.get(0));
                    break;
                case 2:
                    appendIdentifier(sql, location.get(0) + '$' +
                            location.get(1));
                    break;
            }
        } else {
            // A computed column without an alias has no name the outer query could refer to, so it
            // is rejected.
            throw new ConnectionBusRuntimeException(
                    "There's a column which does not have an alias. Probably "
                            + "it's an aggregate or another function. Specify an alias "
                            + "for this select column.");
        }
    }

    /**
     * A union query with no columns of its own takes those of its first member; otherwise the
     * query's own columns are returned, which may be null.
     */
    private SelectColumns resolveSelectColumns(SelectQuery query)
    {
        SelectColumns selectColumns = query.getSelectColumns();

        if ((selectColumns == null) && query.isUnion()) {
            // Union queries take the columns of their first query
            List selectQueries = query.getSelectQueries();
            if ((selectQueries != null) && (selectQueries.size() > 0)) {
                selectColumns = ((SelectQuery) selectQueries.get(0)).getSelectColumns();
            }
        }

        return selectColumns;
    }

    /**
     * Called once the rest of the statement is already in sql. Without paging it appends a normal
     * ORDER BY; with an offset or limit it turns the existing SQL into the inner part of a
     * ROW_NUMBER query instead.
     */
    @Override
    public void renderOrderBy(IContext context, ParameterizedSql sql,
            SelectQuery query) throws InvalidQueryException
    {
        OrderByTerms orderByTerms = query.getOrderByTerms();

        // Order by clause?
        if ((orderByTerms != null) && (orderByTerms.size() > 0)) {
            if ((query.getOffset() <= 0) && (query.getLimit() <= 0)) {
                // Render the order by clause
                appendOrderBy(sql, query.getOrderByTerms());
                renderOrderByTerms(context, sql, query.getOrderByTerms());
                return;
            }

            // The prefix is built in a separate buffer and inserted at position 0, so the query
            // already rendered ends up inside the FROM ( that the prefix leaves open.
            ParameterizedSql prefixSql = new ParameterizedSql();
            renderRowNumberSubquery(prefixSql, query, context);
            // Prepend the rownumber function
            sql.insert(0, prefixSql);

            // Add the paging where clause
            renderPagingWhere(sql, query);
            return;
        }

        // With paging but no order-by terms, the row-number subquery orders by the first result
        // column.
        if ((query.getOffset() > 0) || (query.getLimit() > 0)) {
            ParameterizedSql prefixSql = new ParameterizedSql();
            renderRowNumberSubquery(prefixSql, query, context);
            // Prepend the rownumber function
            sql.insert(0, prefixSql);

            // Add the paging where clause
            renderPagingWhere(sql, query);
        }
    }

    @Override
    public void renderUnionMember(IContext context, ParameterizedSql sql,
            SelectQuery query) throws InvalidQueryException
    {
        // Each member is written as SELECT * FROM (...) AS U1, so its own clauses, such as TOP,
        // stay inside a derived table.
        sql.append("SELECT * FROM (");
        renderSelect(context, sql, query);
        sql.append(") AS U1");
    }

    @Override
    protected void renderFunction(IContext context, ParameterizedSql sql,
            ExtendedFunction function) throws InvalidQueryException
    {
        String functionName = function.getFunctionName();
        // Handle nextvalue specifically
        if ("nextvalue".equals(functionName)) {
            // Reuse base sql object
            sql.delete(0, sql.length());
            // Because the buffer is cleared first, anything already rendered into sql is dropped
            // and the result is this three-statement batch alone.
            sql.append("DECLARE @NewSeqVal bigint;");
            sql.append("EXECUTE @NewSeqVal = usp_nextsequencevalue "
                    + "@SeqName=N'");
            ListIterator params = function.getSelectColumnsIterator();
            // The first argument must be a ValueString holding the sequence name; its value goes
            // inside N'...', and the procedure's return value is selected as the result.
            ValueString param = (ValueString) params.next();
            sql.append(param.getValue());
            sql.append("';");
            sql.append("SELECT @NewSeqVal;");
            return;
        }

        super.renderFunction(context, sql, function);
    }

    @Override
    protected void renderColumnWithSign(IContext context, ParameterizedSql sql,
            SelectColumn column) throws InvalidQueryException
    {
        SelectColumn.OperatorType operatorType = column.getOperatorType();
        // The cast takes over the column's operator type, so the base method still writes the
        // bitwise operator in front of the cast expression.
        if (SelectColumn.OperatorType.BITAND.equals(operatorType) || SelectColumn.OperatorType.BITOR.equals(
                operatorType)) {
            // Cast the operands of bitwise operators to bigint
            ExtendedFunction cast = new ExtendedFunction(ExtendedFunction.FunctionType.CAST);
            cast.addItem(column);
            cast.addItem(DataType.LONG);
            cast.setOperatorType(operatorType);

            super.renderColumnWithSign(context, sql, cast);
            return;
        }

        super.renderColumnWithSign(context, sql, column);
    }

    /**
     * Renders the given column. When local time zone use is enabled, the
     * column is wrapped in the mx_toLocalDateTime function together with the
     * session time zone id.
     *
     * @throws InvalidQueryException If an error occured while rendering the query.
     */
    private void renderLocalDateTimeColumn(final ParameterizedSql sql,
            SelectColumn column, IContext context) throws InvalidQueryException
    {
        // With the flag on, the output is [dbo].[mx_toLocalDateTime](expression, 'zone id'); with
        // it off, the expression is written unchanged.
        if (useLocalTimezone) {
            // Render mx_toLocalDateTime(
            sql.append("[dbo].[").append(TO_LOCAL_DATETIME_FUNCTION).append(
                    "](");
        }

        renderColumnExpression(context, sql, column);

        if (useLocalTimezone) {
            // Render , '<session time zone id>')
            String timezoneId = TimeZoneUtil.getSessionTimeZone(context).getID
                    ();
            appendSeparator(sql);
            sql.append(" '").append(timezoneId).append("')");
        }
    }

    @Override
    protected void renderDatePart(IContext context, ParameterizedSql sql,
            DatePartType datepart,
            SelectColumn timestampExpr) throws InvalidQueryException
    {
        // For YEAR this writes DATEPART(year, expression), with the expression converted to local
        // time when the flag is set.
        String datePartStr = getDatePartName(datepart);
        sql.append("DATEPART(");
        sql.append(datePartStr).append(", ");
        renderLocalDateTimeColumn(sql, timestampExpr, context);
        sql.append(')');
    }

    /**
     * Maps each date part to its SQL Server keyword; any value not matched throws
     * InvalidQueryException.
     */
    private String getDatePartName(DatePartType datepart) throws
            InvalidQueryException
    {
        switch (datepart) {
            case YEAR:
                return "year";
            case QUARTER:
                return "quarter";
            case MONTH:
                return "month";
            case DAYOFYEAR:
                return "dayofyear";
            case DAY:
                return "day";
            case WEEK:
                return "week";
            case WEEKDAY:
                return "weekday";
            case HOUR:
                return "hour";
            case MINUTE:
                return "minute";
            case SECOND:
                return "second";
            case MILLISECOND:
                return "millisecond";
            default:
                throw new InvalidQueryException(
                        "Query contains an unknown date part definition: " +
                                datepart);
        }
    }

    @Override
    protected void renderDateDiff(IContext context, ParameterizedSql sql,
            DatePartType datepart, SelectColumn timestampExpr1,
            SelectColumn timestampExpr2) throws InvalidQueryException
    {
        // Both timestamps are converted the same way before DATEDIFF, e.g. DATEDIFF(day, a, b).
        String datePartStr = getDatePartName(datepart);
        sql.append("DATEDIFF(");
        sql.append(datePartStr).append(", ");
        renderLocalDateTimeColumn(sql, timestampExpr1, context);
        sql.append(", ");
        renderLocalDateTimeColumn(sql, timestampExpr2, context);
        sql.append(')');
    }

    @Override
    protected void renderCase(IContext context, ParameterizedSql sql, CaseExpr
            caseExpr) throws InvalidQueryException
    {
        ParameterizedSql target = sql;
        // A CASE with a switch expression uses the base rendering; the searched form without one
        // is built here.
        if (caseExpr.getSwitchExpr() != null) {
            super.renderCase(context, target, caseExpr);
        } else {
            target.append("CASE");
            for (CaseExpr.WhenClause clause : caseExpr.getWhenClauses()) {
                // Render each when clause
                // Boolean values are turned into a comparison with true
                SelectColumn whenExpr = clause.getWhenExpr();
                // A searched CASE in SQL Server needs a condition after WHEN, so a bare boolean
                // value is compared with true, which appendBoolean writes as 1.
                if (whenExpr instanceof ValueBoolean) {
                    WhereTerm term = new WhereTerm(WhereTerm
                            .WhereTermOperatorType.EQUAL);
                    // Copying the operator type keeps any operator attached to the original WHEN
                    // expression.
                    term.setOperatorType(whenExpr.getOperatorType());
                    term.setLeftElementField(whenExpr);
                    term.setRightElementField(ValueBoolean.getInstanceTrue());
                    whenExpr = term;
                }

                renderColumnExpression(context, (ParameterizedSql) target.append(" WHEN "), whenExpr);
                renderColumnExpression(context, (ParameterizedSql) target.append(" THEN "), clause.getThenExpr());
            }

            // Render else clause, if present
            if (caseExpr.getElseExpr() != null) {
                renderColumnExpression(context, (ParameterizedSql) target.append(" ELSE "), caseExpr.getElseExpr());
            }

            // END is written once, after all WHEN, THEN and ELSE parts.
            sql.append(" END");
        }
    }

    @Override
    protected void appendDataType(ParameterizedSql sql, DataType type)
    {
        // Type names used in casts; DataType values not listed write nothing.
        switch (type) {
            case BOOLEAN:
                sql.append("bit");
                return;
            case DATETIME:
                sql.append("datetime");
                return;
            case FLOAT:
                sql.append("float");
                return;
            case INTEGER:
                sql.append("int");
                return;
            case LONG:
                sql.append("bigint");
                return;
            case STRING:
                sql.append("nvarchar");
                return;
            default:
                // Skip
        }
    }

    @Override
    protected void appendLength(ParameterizedSql sql)
    {
        sql.append("LEN");
    }

    @Override
    protected void renderSubstring(IContext context, ParameterizedSql sql, ExtendedFunction function) throws
            InvalidQueryException
    {
        // Writes LEFT(first, second) from the first two arguments, the text and the number of
        // characters to take from its start; any further arguments are not read.
        sql.append("LEFT(");
        ListIterator listIterator = function.getSelectColumnsIterator();
        SelectColumn tableName = (SelectColumn) listIterator.next();
        SelectColumn column = (SelectColumn) listIterator.next();
        renderColumnExpression(context, sql, tableName);
        sql.append(", ");
        renderColumnExpression(context, sql, column);
        sql.append(')');
    }

    @Override
    protected void appendBoolean(ParameterizedSql sql, ValueBoolean vb)
    {
        // bit has no true or false literal, so booleans are written as 1 and 0.
        sql.append(vb.getValue() ? 1 : 0);
    }

    @Override
    protected void renderAggregate(final IContext context, final ParameterizedSql sql, final AggregateExpr aggregate) throws InvalidQueryException {
        // SQL Server rejects MIN and MAX on bit, so the boolean is cast to int inside the
        // aggregate and the result is cast back to bit; MAX with DISTINCT over x becomes
        // CAST(MAX(DISTINCT CAST(x AS int)) AS bit).
        if (IMetaPrimitive.PrimitiveType.Boolean.equals(aggregate.getExpr().getPrimitiveType()) && (AggregateExpr.AggregateFunction.MIN.equals(aggregate.getAggregateFunction()) ||
                AggregateExpr.AggregateFunction.MAX.equals(aggregate.getAggregateFunction()))) {
            // For the special case of MIN|MAX Boolean, cast boolean to integer.
            sql.append("CAST(");
            sql.append(aggregate.getAggregateFunction().toString());
            sql.append('(');
            if (aggregate.mustDistinctAggregate()) {
                sql.append("DISTINCT ");
            }
            sql.append("CAST(");
            renderColumnExpression(context, sql, aggregate.getExpr());
            sql.append(" AS ");
            appendDataType(sql, DataType.INTEGER);
            sql.append("))");
            sql.append(" AS ");
            appendDataType(sql, DataType.BOOLEAN);
            sql.append(')');
        } else {
            super.renderAggregate(context, sql, aggregate);
        }
    }

    /**
     * Static setter: the change applies to every instance at once and affects the next date
     * rendering.
     */
    public static void setUseLocalTimezone(boolean _useLocalTimezone)
    {
        useLocalTimezone = _useLocalTimezone;
    }

    /**
     * Each statement is followed by its own GO entry, so two statements give four strings: first,
     * GO, second, GO.
     */
    @Override
    public List<String> toStrings(List<SqlStatement> statements)
    {
        List<String> returnList = Lists.newArrayList();
        for (SqlStatement statement : statements) {
            returnList.add(renderStatement(statement));
            returnList.add("GO");
        }
        return returnList;
    }
}
