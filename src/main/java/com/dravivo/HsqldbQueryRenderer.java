/*
 * Renders the parsed query tree as HSQLDB SQL on top of the shared renderer's write methods.
 * renderQueryPart handles sequence calls, the select body, a fallback ORDER BY for paging, and
 * LIMIT and OFFSET. The overridden write hooks rewrite single nodes: bound values get a CAST, LIKE
 * on non-text columns casts the column, and bitwise and modulo operators become functions. Date
 * parts and date differences are computed on timestamps converted to the session time zone by
 * MX_TOLOCALDATETIME. That function must exist in the database, and
 * HsqldbDatabaseConnector.getDatabaseObjects supplies its CREATE statement.
 */
package com.dravivo;

import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.timezone.TimeZoneUtil;

public class HsqldbQueryRenderer extends AbstractSqlRenderer {

    /**
     * HsqldbDatabaseConnector creates the function under this constant but looks it up by the same
     * text as a literal, so the two must change together.
     */
    public static final String LOCAL_DATETIME_FUNCTION = "MX_TOLOCALDATETIME";

    public HsqldbQueryRenderer(SqlNameMapper mapper) {
        // Identifiers are quoted with a double quote on both sides.
        super('"', '"', mapper);
    }

    @Override
    protected boolean upperCaseNames() {
        // Names are written as given and are not upper-cased.
        return false;
    }

    @Override
    public void renderQueryPart(IContext context, SqlBuilder sqlBuilder, QueryExpression query) throws InvalidQueryException {
        // A query with no FROM and exactly one nextvalue column is written as a call and nothing
        // else; nextvalue('orderSeq') becomes CALL NEXT VALUE FOR "orderSeq".
        if (query.getFrom() == null && query.getColumns() != null && query.getColumns().size() == 1) {
           Expression column =  query.getColumns().get(0);
            if (column instanceof FunctionExpression && "nextvalue".equals(((FunctionExpression) column).getFunctionName())) {
                sqlBuilder.append("CALL ");
                writeFunction(context, sqlBuilder, (FunctionExpression) column);
                return;
            }
        }
        renderSelectBody(query, sqlBuilder, context);

        OrderBy orderBy = query.getOrderBy();
        // With a limit or offset but no ordering, the first selected column becomes the ORDER BY,
        // so that pages have a fixed order. Its alias is used if set, otherwise a SelectColumn's
        // full name; any other first column, or no columns at all, leaves the query without an
        // order.
        if ((query.getLimit() > 0 || query.getOffset() > 0) && (orderBy == null || orderBy.size() == 0)) {
            ExpressionList columns = query.getColumns();
            if (columns != null && columns.size() > 0) {
                orderBy = new OrderBy();
                Expression firstColumn = columns.get(0);
                SelectColumn column;
                if (firstColumn.getAlias() != null && !firstColumn.getAlias().equals("")) {
                    column = new SelectColumn(firstColumn.getAlias());
                } else if (firstColumn instanceof SelectColumn) {
                    SelectColumn scol = (SelectColumn)firstColumn;
                    column = new SelectColumn(scol.getFullName());
                } else {
                    column = null;
                }
                if (column != null) {
                    orderBy.addItem(new OrderItem(column));
                }
            }
        }

        // ORDER BY is written before paging, so a limit of 10 and an offset of 20 end the query
        // with ORDER BY ... LIMIT 10 OFFSET 20.
        writeOrderBy(sqlBuilder, orderBy);
        writeOrderItems(context, sqlBuilder, orderBy);
        if (query.getLimit() > 0) {
            sqlBuilder.append(" LIMIT " + query.getLimit());
        }
        if (query.getOffset() > 0) {
            sqlBuilder.append(" OFFSET " + query.getOffset());
        }
    }

    /**
     * Writes everything from SELECT through HAVING, and leaves ORDER BY and paging to the caller.
     */
    private void renderSelectBody(QueryExpression query, SqlBuilder sqlBuilder, IContext context) throws InvalidQueryException {
        writeSelectKeyword(sqlBuilder, query.isDistinct());
        writeColumnList(context, sqlBuilder, query.getColumns(), true);
        // With DISTINCT, ordered expressions that are not selected are added to the column list.
        if (query.isDistinct() && query.getOrderBy() != null && query.getOrderBy().size() > 0) {
            OrderBy orderBy = query.getOrderBy();
            if (orderBy != null && orderBy.size() > 0) {
                ExpressionList extraColumns = null;
                ExpressionList columns = query.getColumns();

                for (OrderItem orderItem : query.getOrderBy()) {
                    Expression item = orderItem.getExpression();
                    // An order item that the column list does not contain is appended after the
                    // selected columns, so SELECT DISTINCT a ORDER BY b becomes SELECT DISTINCT a,
                    // b.
                    if (!columns.contains(item)) {
                        if (extraColumns == null) {
                            extraColumns = new ExpressionList();
                        }
                        extraColumns.add(item);
                    }
                }

                if (extraColumns != null) {
                    writeColumnSeparator(sqlBuilder);
                    writeColumnList(context, sqlBuilder, extraColumns, true);
                }
            }
        }
        // Each clause keyword is written just before its content: FROM then joins, WHERE then its
        // condition, GROUP BY then its items, HAVING then its condition.
        writeFromClause(context, sqlBuilder, query.getFrom());
        writeJoins(context, sqlBuilder, query.getJoins());
        writeWhereClause(sqlBuilder, query.getWhere());
        writeConjunction(context, sqlBuilder, query.getWhere());
        writeGroupBy(sqlBuilder, query.getGroupBy());
        writeGroupByItems(context, sqlBuilder, query.getGroupBy());
        writeHavingClause(sqlBuilder, query.getHaving());
        writeConjunction(context, sqlBuilder, query.getHaving());
    }

    @Override
    public void renderQueryTail(IContext context, SqlBuilder sqlBuilder, QueryExpression query) throws InvalidQueryException {
        // Ends a set operation with the query's own ORDER BY and paging, without the fallback
        // ordering that renderQueryPart adds.
        writeOrderBy(sqlBuilder, query.getOrderBy());
        writeOrderItems(context, sqlBuilder, query.getOrderBy());
        if (query.getLimit() > 0) {
            sqlBuilder.append(" LIMIT " + query.getLimit());
        }
        if (query.getOffset() > 0) {
            sqlBuilder.append(" OFFSET " + query.getOffset());
        }
    }

    @Override
    public void renderUnionPart(IContext context, SqlBuilder sqlBuilder, QueryExpression query) throws InvalidQueryException {
        // Each union member is put in parentheses, so its own ORDER BY, LIMIT and OFFSET stay
        // inside that member.
        sqlBuilder.append('(');
        renderQueryPart(context, sqlBuilder, query);
        sqlBuilder.append(')');
    }

    @Override
    protected void writeComparisonBody(IContext context, SqlBuilder builder,
                                       ComparisonCondition comparisonCondition) throws InvalidQueryException {
        // When both sides are bound values, the left one is cast to its own type. The condition is
        // copied first, so the caller's tree keeps its original left side.
        if (comparisonCondition.getLeft() instanceof ObjectValue
            && comparisonCondition.getRight() instanceof ObjectValue) {
            Expression castFunction = castBoundValue(comparisonCondition.getLeft());
            if (castFunction != comparisonCondition.getLeft()) {
                comparisonCondition = comparisonCondition.copy();
                comparisonCondition.setLeft(castFunction);
            }
        }
        super.writeComparisonBody(context, builder, comparisonCondition);
    }

    @Override
    protected void writeCase(IContext context, SqlBuilder sql, CaseExpression caseExpr) throws InvalidQueryException {
        // HSQLDB finds no type for a CASE whose results are all bound values ('big', 'small'), so
        // each bound result is cast to its own type.
        for (CaseExpression.WhenClause w : caseExpr.getWhenClauses())
            w.setThen(castBoundValue(w.getThen()));
        if (caseExpr.getElseExpression() != null)
            caseExpr.setElseExpression(castBoundValue(caseExpr.getElseExpression()));
        // Unlike writeComparisonBody, this replaces the THEN and ELSE values in the caller's
        // CaseExpression itself rather than in a copy.
        super.writeCase(context, sql, caseExpr);
    }

    /**
     * Returns the expression unchanged unless it is a bound value with a known primitive type.
     * Such a value is wrapped in a CAST function whose result type comes from
     * OqlDataType.fromPrimitiveType.
     */
    private Expression castBoundValue(Expression expression) {
        if (!(expression instanceof ObjectValue) || ((ObjectValue) expression).getPrimitiveType() == null)
            return expression;
        FunctionExpression castFunction = new FunctionExpression(FunctionExpression.FunctionType.CAST);
        castFunction.addExpression(expression);
        castFunction.setResultType(OqlDataType.fromPrimitiveType(((ObjectValue) expression).getPrimitiveType()));
        return castFunction;
    }

    @Override
    protected boolean writeComparisonOperand(IContext context, SqlBuilder sqlBuilder,
                                          ComparisonCondition condition) throws InvalidQueryException {
        boolean valueWritten;
        // LIKE against a non-string column casts that column to VARCHAR_IGNORECASE(16777216), so
        // the whole text is matched.
        if (ComparisonCondition.ComparisonOperator.LIKE.equals(condition.getComparisonOperator()) && condition.getLeft() instanceof SelectColumn) {
            SelectColumn leftColumn = (SelectColumn ) condition.getLeft();
            IMetaPrimitive primitive = leftColumn.getMetaPrimitive();
            // A missing meta primitive, or a String column, falls through to the plain operand.
            if (primitive != null && IMetaPrimitive.PrimitiveType.String != primitive.getType()) {
                sqlBuilder.append("CAST(");
                // Only the left operand sits inside the CAST, and the parent's return value is
                // passed back unchanged.
                valueWritten = super.writeComparisonOperand(context, sqlBuilder, condition);
                sqlBuilder.append(" AS VARCHAR_IGNORECASE(16777216))");
                return valueWritten;
            }
        }
        return super.writeComparisonOperand(context, sqlBuilder, condition);
    }

    @Override
    protected void writeFunction(IContext context, SqlBuilder builder, FunctionExpression function)
            throws InvalidQueryException {
        // The sequence name is the first argument, which must be a StringLiteral; any other
        // argument type causes a ClassCastException.
        if ("nextvalue".equals(function.getFunctionName())) {
            builder.append("NEXT VALUE FOR ");
            builder.append(openQuote);
            builder.append(((StringLiteral) function.expressionIterator().next()).getValue());
            builder.append(closeQuote);
        } else {
            super.writeFunction(context, builder, function);
        }
    }

    @Override
    protected void writeExpressionList(IContext context, SqlBuilder builder,
                                            CompositeExpression composite) throws InvalidQueryException {
        // Bitwise AND and OR become BITAND(a, b) and MOD(a, b) is used for modulo. The operator is
        // read from the second expression, and bitwise forms with more than two operands are
        // rejected; further operands of a modulo follow MOD(a, b).
        if (composite.getExpressions().size() > 1) {
            // The operator sits on the operand that follows it, so index 1 holds the operator
            // between the first two operands; without an operator there, the parent renders the
            // list.
            if (composite.getExpressions().get(1).getOperator() != null) {
                Expression.Operator op = composite.getExpressions().get(1).getOperator();
                if (Expression.Operator.BITAND.equals(op) || Expression.Operator.BITOR.equals(op)) {
                    // x & 4 becomes BITAND(x, 4), while a three-operand form such as a & b & c is
                    // rejected.
                    if (composite.getExpressions().size() > 2) {
                        throw new InvalidQueryException("Only two parameters supported for bitwise functions.");
                    }
                    if (Expression.Operator.BITAND.equals(op)) {
                        builder.append("BITAND");
                    } else {
                        builder.append("BITOR");
                    }
                    builder.append('(');
                    writeExpressionBody(context, builder, composite.getExpressions().get(0));
                    builder.append(", ");
                    writeExpressionBody(context, builder, composite.getExpressions().get(1));
                    builder.append(')');
                } else if (Expression.Operator.MODULO.equals(op)) {
                    writeModuloFunction(context, builder, composite);
                } else {
                    super.writeExpressionList(context, builder, composite);
                }
            } else {
                super.writeExpressionList(context, builder, composite);
            }
        } else {
            super.writeExpressionList(context, builder, composite);
        }
    }

    @Override
    protected void writeDatePartExpression(IContext context, SqlBuilder builder, DatePart part,
                                           Expression date) throws InvalidQueryException {
        SqlBuilder localDateTime;
        // Each part is read from MX_TOLOCALDATETIME(date, 'zone'), so it reflects the session time
        // zone. DAY is written as DAYOFMONTH and WEEKDAY as DAYOFWEEK; MONTH for a
        // Europe/Amsterdam session gives MONTH(MX_TOLOCALDATETIME(<date>, 'Europe/Amsterdam')).
        switch (part) {
            case YEAR:
                renderDateTimeFunction(builder, "YEAR", date, context);
                break;
            case QUARTER:
                renderDateTimeFunction(builder, "QUARTER", date, context);
                break;
            case MONTH:
                renderDateTimeFunction(builder, "MONTH", date, context);
                break;
            case DAYOFYEAR:
                renderDateTimeFunction(builder, "DAYOFYEAR", date, context);
                break;
            case DAY:
                renderDateTimeFunction(builder, "DAYOFMONTH", date, context);
                break;
            case WEEK:
                renderDateTimeFunction(builder, "WEEK", date, context);
                break;
            case WEEKDAY:
                renderDateTimeFunction(builder, "DAYOFWEEK", date, context);
                break;
            case HOUR:
                renderDateTimeFunction(builder, "HOUR", date, context);
                break;
            case MINUTE:
                renderDateTimeFunction(builder, "MINUTE", date, context);
                break;
            case SECOND:
                // Rounded down to whole seconds.
                builder.append("floor(");
                renderDateTimeFunction(builder, "SECOND", date, context);
                builder.append(')');
                break;
            case MILLISECOND:
                // LOCAL_DATETIME_FUNCTION is created in HsqldbDatabaseConnector#getDatabaseObjects().
                localDateTime = new SqlBuilder();
                localDateTime.append(LOCAL_DATETIME_FUNCTION);
                localDateTime.append('(');
                writeExpression(context, localDateTime, date);
                writeColumnSeparator(localDateTime);
                localDateTime.append('\'');
                localDateTime.append(TimeZoneUtil.getSessionTimeZone(context).getID());
                localDateTime.append('\'');
                localDateTime.append(')');
                builder.append("DATEDIFF('ms', CAST(CAST(");
                builder.append(localDateTime);
                builder.append(" AS DATE) + ' ' + CAST(");
                builder.append(localDateTime);
                builder.append(" AS TIME) AS TIMESTAMP(0)), ");
                builder.append(localDateTime);
                builder.append(")");
                break;
        }
    }

    /**
     * Writes function(MX_TOLOCALDATETIME(date, 'zone')), with the zone ID taken from the session
     * time zone in the context.
     */
    private void renderDateTimeFunction(SqlBuilder builder, String function, Expression date, IContext context) throws InvalidQueryException {
        builder.append(function);
        builder.append('(');
        builder.append(LOCAL_DATETIME_FUNCTION);
        builder.append('(');
        writeExpression(context, builder, date);
        writeColumnSeparator(builder);
        builder.append('\'');
        builder.append(TimeZoneUtil.getSessionTimeZone(context).getID());
        builder.append('\'');
        builder.append(')');
        builder.append(')');
    }

    @Override
    protected void writeDateDiffExpression(IContext context, SqlBuilder builder, DatePart part,
                                           Expression date1, Expression date2) throws InvalidQueryException {
        switch (part) {
            case QUARTER:
                // QUARTER is the year difference times 4, plus the second date's quarter minus the
                // first's. From 2022 Q4 to 2023 Q1 this gives (1) * 4 + 1 - 4 = 1.
                builder.append('(');
                writeDateDiffExpression(context, builder, DatePart.YEAR, date1, date2);
                builder.append(')');
                builder.append(" * 4");
                builder.append(" + ");
                writeDatePartExpression(context, builder, part, date2);
                builder.append(" - ");
                writeDatePartExpression(context, builder, part, date1);
                break;
            case WEEK:
                // WEEK is the day difference divided by 7, so 20 days give (20) / 7, which is 2 in
                // integer arithmetic.
                builder.append('(');
                writeDateDiffExpression(context, builder, DatePart.DAY, date1, date2);
                builder.append(')');
                builder.append(" / 7");
                break;
            default:
                // LOCAL_DATETIME_FUNCTION is created in HsqldbDatabaseConnector#getDatabaseObjects().
                String unit = getDateDiffUnit(part);
                builder.append("DATEDIFF('");
                builder.append(unit);
                builder.append("'");
                builder.append(", ");
                builder.append(LOCAL_DATETIME_FUNCTION);
                builder.append('(');
                writeExpression(context, builder, date1);
                writeColumnSeparator(builder);
                builder.append('\'');
                builder.append(TimeZoneUtil.getSessionTimeZone(context).getID());
                builder.append('\'');
                builder.append(')');
                builder.append(", ");
                builder.append(LOCAL_DATETIME_FUNCTION);
                builder.append('(');
                writeExpression(context, builder, date2);
                writeColumnSeparator(builder);
                builder.append('\'');
                builder.append(TimeZoneUtil.getSessionTimeZone(context).getID());
                builder.append('\'');
                builder.append(')');
                builder.append(')');
                break;
        }
    }

    /**
     * DAYOFYEAR, DAY and WEEKDAY all count days. QUARTER, WEEK and any other part reach the
     * default case and throw, which is why writeDateDiffExpression handles QUARTER and WEEK
     * itself.
     */
    private String getDateDiffUnit(DatePart unit) throws InvalidQueryException {
        switch (unit) {
            case YEAR:
                return "yy";
            case MONTH:
                return "mm";
            case DAYOFYEAR:
            case DAY:
            case WEEKDAY:
                return "dd";
            case HOUR:
                return "hh";
            case MINUTE:
                return "mi";
            case SECOND:
                return "ss";
            case MILLISECOND:
                return "ms";
            default:
                throw new InvalidQueryException("Query contains an unknown date diff definition: " + unit);
        }
    }

    @Override
    protected void writeDataType(SqlBuilder builder, OqlDataType dataType) {
        // Only these six types write anything; STRING uses the same VARCHAR_IGNORECASE(16777216)
        // as the LIKE cast.
        switch (dataType) {
            case BOOLEAN:
                builder.append("BOOLEAN");
                break;
            case FLOAT:
                builder.append("DOUBLE");
                break;
            case DATETIME:
                builder.append("TIMESTAMP");
                break;
            case INTEGER:
                builder.append("INT");
                break;
            case LONG:
                builder.append("BIGINT");
                break;
            case STRING:
                builder.append("VARCHAR_IGNORECASE(16777216)");
                break;
        }
    }

    
}
