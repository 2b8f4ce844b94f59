/*
 * Renders query objects into HSQLDB SQL text, overriding the generic renderer wherever HSQLDB
 * syntax differs. Selects gain LIMIT and OFFSET tails and, when paged without an ordering, an
 * ORDER BY on the first column; sequence reads become NEXT VALUE FOR, and modulo and bitwise
 * operators become function calls. Date parts and date differences work on values first converted
 * by MX_TOLOCALDATETIME with the session time zone ID, so the database must hold that function,
 * which HsqldbDatabaseConnection.getAdditionalConfigs creates when it is missing.
 */
package com.dravivo;

import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.DatePartType;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.timezone.TimeZoneUtil;

/**
 * Render queries for HSQL database.
 */
public class HsqldbQueryRenderer extends BaseSqlRenderer {
    /**
     * Name of the SQL function that converts a timestamp to local time for a zone ID; it has to
     * match the name in HsqldbDatabaseConnection's CREATE FUNCTION statement.
     */
    public static final String LOCAL_DATETIME_FUNCTION = "MX_TOLOCALDATETIME";

    public HsqldbQueryRenderer(NameGenerator renderingContext) {
        // Double quotes serve as both the opening and the closing identifier quote, and
        // renderFunction reuses them around sequence names.
        super('"', '"', renderingContext);
    }

    @Override
    protected boolean isUpperCaseIdentifiers() {
        return false;
    }

    /**
     * Produces the full select: the core clauses from renderSelectCore, then ORDER BY, LIMIT and
     * OFFSET. A query with no FROM whose only column is a nextvalue function becomes CALL NEXT
     * VALUE FOR "seq" and returns before any ordering, limit or offset is added.
     */
    @Override
    public void renderSelect(IContext context, ParameterizedSql builder, SelectQuery query) throws InvalidQueryException {
        SelectColumns selectColumns;
        if (query.getFrom() == null && query.getSelectColumns() != null) {
            selectColumns = query.getSelectColumns();
            if (selectColumns.size() == 1) {
                SelectColumn column = selectColumns.get(0);
                if (column instanceof ExtendedFunction) {
                    ExtendedFunction function = (ExtendedFunction)column;
                    if ("nextvalue".equals(function.getFunctionName())) {
                        builder.append("CALL ");
                        this.renderFunction(context, builder, function);
                        return;
                    }
                }
            }
        }

        this.renderSelectCore(query, builder, context);
        OrderByTerms orderBy = query.getOrderByTerms();
        // Paging without an ordering gets a generated ORDER BY on the first select column, by its
        // alias if non-empty, else by its name when it is a SelectorLocation; otherwise the new
        // term list stays empty. Example: limit 10, no order and a first column aliased total give
        // an ORDER BY on total followed by LIMIT 10.
        if ((query.getLimit() > 0L || query.getOffset() > 0L) && (orderBy == null || orderBy.size() == 0)) {
            selectColumns = query.getSelectColumns();
            if (selectColumns != null && selectColumns.size() > 0) {
                orderBy = new OrderByTerms();
                SelectColumn column = selectColumns.get(0);
                SelectorLocation location = null;
                if (column.getAlias() != null && !column.getAlias().equals("")) {
                    location = new SelectorLocation(column.getAlias());
                } else if (column instanceof SelectorLocation) {
                    SelectorLocation l = (SelectorLocation)column;
                    location = new SelectorLocation(l.getName());
                }

                if (location != null) {
                    orderBy.addTerm(new OrderByTerm(location));
                }
            }
        }

        this.appendOrderBy(builder, orderBy);
        this.renderOrderByTerms(context, builder, orderBy);
        // LIMIT and OFFSET are each written only when positive, LIMIT first; offset 20 with limit
        // 0 gives just OFFSET 20.
        if (query.getLimit() > 0L) {
            builder.append(" LIMIT " + query.getLimit());
        }

        if (query.getOffset() > 0L) {
            builder.append(" OFFSET " + query.getOffset());
        }

    }

    /**
     * Writes SELECT with optional DISTINCT, the columns, any extra ORDER BY columns, and then
     * FROM, JOIN, WHERE, GROUP BY and HAVING in that fixed order; HAVING reuses the where-clause
     * renderer.
     */
    private void renderSelectCore(SelectQuery query, ParameterizedSql builder, IContext context) throws InvalidQueryException {
        this.appendSelectKeyword(builder, query.isDistinct());
        this.renderColumns(context, builder, query.getSelectColumns(), true);
        // need to add extra columns in "select distinct" for use in "order by"
        if (query.isDistinct() && query.getOrderByTerms() != null && query.getOrderByTerms().size() > 0) {
            OrderByTerms orderByTerms = query.getOrderByTerms();
            if (orderByTerms != null && orderByTerms.size() > 0) {
                SelectColumns extraColumns = null;
                SelectColumns selectColumns = query.getSelectColumns();
                // for each orderBy term, iterate over the select columns to see if there is a match
                // if no match is found, add the column to extra columns
                for(OrderByTerm term : query.getOrderByTerms()) {
                    SelectColumn column = term.getField();
                    // Each ORDER BY field is checked against the original select columns only, not
                    // against extraColumns, so a field that is not selected and appears twice in
                    // ORDER BY is added twice.
                    if(!selectColumns.contains(column)) {
                        if (extraColumns == null) {
                            extraColumns = new SelectColumns();
                        }
                        extraColumns.addColumns(column);
                    }
                }
                // When every ORDER BY field is already selected, extraColumns stays null, and
                // neither a separator nor extra columns are written.
                if (extraColumns != null) {
                    appendSeparator(builder);
                    this.renderColumns(context, builder, extraColumns, true);
                }
            }
        }
        this.renderFromClause(context, builder, query.getFrom());
        this.renderJoinClause(context, builder, query.getJoin());
        this.appendWhere(builder, query.getWhere());
        this.renderWhereClause(context, builder, query.getWhere());
        this.appendGroupBy(builder, query.getGroupColumns());
        this.renderGroupByColumns(context, builder, query.getGroupColumns());
        this.appendHaving(builder, query.getHaving());
        this.renderWhereClause(context, builder, query.getHaving());
    }

    /**
     * Writes only the ORDER BY, LIMIT and OFFSET tail from the query's own terms; unlike
     * renderSelect, it adds no ordering to a paged query that has none.
     */
    @Override
    public void renderOrderBy(IContext context, ParameterizedSql builder, SelectQuery query) throws InvalidQueryException {
        this.appendOrderBy(builder, query.getOrderByTerms());
        this.renderOrderByTerms(context, builder, query.getOrderByTerms());
        if (query.getLimit() > 0L) {
            builder.append(" LIMIT " + query.getLimit());
        }

        if (query.getOffset() > 0L) {
            builder.append(" OFFSET " + query.getOffset());
        }

    }

    /**
     * Each union member is a complete renderSelect wrapped in parentheses, so a member keeps its
     * own ORDER BY, LIMIT and OFFSET.
     */
    @Override
    public void renderUnionMember(IContext context, ParameterizedSql builder, SelectQuery query) throws InvalidQueryException {
        builder.append('(');
        this.renderSelect(context, builder, query);
        builder.append(')');
    }

    /**
     * When both sides are ValueUnknown and the left one has a primitive type, the left side is
     * rendered as a CAST to the DataType parsed from that type. The cast is set on a clone,
     * leaving the caller's term unchanged; without a type the term is rendered as given.
     */
    @Override
    protected void renderWhereTerm(IContext context, ParameterizedSql builder, WhereTerm term) throws InvalidQueryException {
        if (term.getLeftElementField() instanceof ValueUnknown && term.getRightElementField() instanceof ValueUnknown) {
            ValueUnknown leftOperand = (ValueUnknown)term.getLeftElementField();
            IMetaPrimitive.PrimitiveType type = leftOperand.getPrimitiveType();
            if (type != null) {
                ExtendedFunction castFunction = new ExtendedFunction(ExtendedFunction.FunctionType.CAST);
                castFunction.addItem(leftOperand);
                castFunction.addItem(DataType.parse(type));
                WhereTerm castedTerm = term.clone();
                castedTerm.setLeftElementField(castFunction);
                term = castedTerm;
            }
        }

        super.renderWhereTerm(context, builder, term);
    }

    /**
     * A LIKE whose left side is a SelectorLocation of a non-String primitive is wrapped in
     * CAST(... AS VARCHAR_IGNORECASE(16777216)), the same width appendDataType uses for STRING; a
     * missing meta primitive or a String one gets no cast.
     */
    @Override
    protected boolean renderLeftElement(IContext context, ParameterizedSql builder, WhereTerm term) throws InvalidQueryException {
        if (WhereTerm.WhereTermOperatorType.LIKE.equals(term.getWhereTermOperatorType()) && term.getLeftElementField() instanceof SelectorLocation) {
            SelectorLocation loc = (SelectorLocation)term.getLeftElementField();
            IMetaPrimitive prim = loc.getMetaPrimitive();
            if (prim != null && IMetaPrimitive.PrimitiveType.String != prim.getType()) {
                builder.append("CAST(");
                boolean result = super.renderLeftElement(context, builder, term);
                builder.append(" AS VARCHAR_IGNORECASE(16777216))");
                return result;
            }
        }

        return super.renderLeftElement(context, builder, term);
    }

    /**
     * nextvalue renders as NEXT VALUE FOR "name", taking the function's first item as the sequence
     * name; that item is cast to ValueString, so any other item type fails with
     * ClassCastException. Other functions go to the base renderer.
     */
    @Override
    protected void renderFunction(IContext context, ParameterizedSql builder, ExtendedFunction function) throws InvalidQueryException {
        if ("nextvalue".equals(function.getFunctionName())) {
            builder.append("NEXT VALUE FOR ");
            builder.append(this.quoteStart);
            builder.append(((ValueString)function.getSelectColumnsIterator().next()).getValue());
            builder.append(this.quoteEnd);
        } else {
            super.renderFunction(context, builder, function);
        }
    }

    @Override
    protected void renderColumnGroup(IContext context, ParameterizedSql builder, SelectColumnGroup operands) throws InvalidQueryException {
        // 2 operands with the second operand having an operator
        if (operands.getColumns().size() > 1 && ((SelectColumn) operands.getColumns().get(1)).getOperatorType() != null) {
            SelectColumn.OperatorType operation = ((SelectColumn) operands.getColumns().get(1)).getOperatorType();
            if (!SelectColumn.OperatorType.BITAND.equals(operation) && !SelectColumn.OperatorType.BITOR.equals(operation)) {
                // Modulo becomes MOD(first, second), and any columns from the third on follow it
                // through renderGroupMember, with the whole bracketed when there are more than
                // two. Example: a, b with modulo and c with another operator give "(MOD(a, b)",
                // then c as rendered by renderGroupMember, then ")".
                if (SelectColumn.OperatorType.MODULO.equals(operation)) {
                    int size = operands.getColumns().size();
                    if (size > 2) {
                        builder.append('(');
                    }
                    builder.append("MOD");
                    builder.append('(');
                    this.renderColumnExpression(context, builder, (SelectColumn) operands.getColumns().get(0));
                    builder.append(", ");
                    this.renderColumnExpression(context, builder, (SelectColumn) operands.getColumns().get(1));
                    builder.append(')');
                    for (int i = 2; i < size; i++) {
                        this.renderGroupMember(context, builder, (SelectColumn) operands.getColumns().get(i), false, false);
                    }
                    if (size > 2) {
                        builder.append(')');
                    }
                } else {
                    super.renderColumnGroup(context, builder, operands);
                }
            } else {
                // Bitwise operators become BITAND(a, b) or BITOR(a, b); a third operand raises
                // InvalidQueryException instead of being dropped.
                if (operands.getColumns().size() > 2) {
                    throw new InvalidQueryException("Only two parameters supported for bitwise functions.");
                }
    
                if (SelectColumn.OperatorType.BITAND.equals(operation)) {
                    builder.append("BITAND");
                } else {
                    builder.append("BITOR");
                }
    
                builder.append('(');
                this.renderColumnExpression(context, builder, (SelectColumn) operands.getColumns().get(0));
                builder.append(", ");
                this.renderColumnExpression(context, builder, (SelectColumn) operands.getColumns().get(1));
                builder.append(')');
            }
        } else {
            super.renderColumnGroup(context, builder, operands);
        }
    }

    /**
     * Each part is extracted by an HSQLDB function applied to the value after conversion to
     * session-local time, with DAY mapped to DAYOFMONTH and WEEKDAY to DAYOFWEEK. Part types not
     * listed here write nothing.
     */
    @Override
    protected void renderDatePart(IContext context, ParameterizedSql builder, DatePartType dateOperator, SelectColumn entityField) throws InvalidQueryException {
        switch(dateOperator) {
            case YEAR:
                this.renderDatePartFunction(builder, "YEAR", entityField, context);
                break;
            case QUARTER:
                this.renderDatePartFunction(builder, "QUARTER", entityField, context);
                break;
            case MONTH:
                this.renderDatePartFunction(builder, "MONTH", entityField, context);
                break;
            case DAYOFYEAR:
                this.renderDatePartFunction(builder, "DAYOFYEAR", entityField, context);
                break;
            case DAY:
                this.renderDatePartFunction(builder, "DAYOFMONTH", entityField, context);
                break;
            case WEEK:
                this.renderDatePartFunction(builder, "WEEK", entityField, context);
                break;
            case WEEKDAY:
                this.renderDatePartFunction(builder, "DAYOFWEEK", entityField, context);
                break;
            case HOUR:
                this.renderDatePartFunction(builder, "HOUR", entityField, context);
                break;
            case MINUTE:
                this.renderDatePartFunction(builder, "MINUTE", entityField, context);
                break;
            case SECOND:
                // floor removes any fractional part the SECOND result carries, leaving whole
                // seconds.
                builder.append("floor(");
                this.renderDatePartFunction(builder, "SECOND", entityField, context);
                builder.append(')');
                break;
            case MILLISECOND:
                // The converted value is built once in its own buffer and appended three times;
                // the result is the milliseconds between that value without its fraction of a
                // second and the value itself, so a fraction of .250 seconds gives 250.
                ParameterizedSql stamp = new ParameterizedSql();
                stamp.append(LOCAL_DATETIME_FUNCTION);
                stamp.append('(');
                this.renderColumnExpression(context, stamp, entityField);
                this.appendSeparator(stamp);
                stamp.append('\'');
                stamp.append(TimeZoneUtil.getSessionTimeZone(context).getID());
                stamp.append('\'');
                stamp.append(')');
                // DATEDIFF('ms', CAST(CAST(sql AS DATE) + ' ' + CAST(sql AS TIME) AS TIMESTAMP(0)), sql)
                builder.append("DATEDIFF('ms', CAST(CAST(");
                builder.append(stamp);
                builder.append(" AS DATE) + ' ' + CAST(");
                builder.append(stamp);
                builder.append(" AS TIME) AS TIMESTAMP(0)), ");
                builder.append(stamp);
                builder.append(")");
            default:
        }
    }

    /**
     * Writes operator(MX_TOLOCALDATETIME(field, 'zone')), with appendSeparator between the two
     * arguments and the zone ID read from the session on each call; with operator YEAR and zone
     * UTC the text is YEAR(MX_TOLOCALDATETIME(field, 'UTC')).
     */
    private void renderDatePartFunction(ParameterizedSql builder, String operator, SelectColumn field, IContext context) throws InvalidQueryException {
        builder.append(operator);
        builder.append('(');
        builder.append(LOCAL_DATETIME_FUNCTION);
        builder.append('(');
        this.renderColumnExpression(context, builder, field);
        this.appendSeparator(builder);
        builder.append('\'');
        builder.append(TimeZoneUtil.getSessionTimeZone(context).getID());
        builder.append('\'');
        builder.append(')');
        builder.append(')');
    }

    /**
     * Differences are computed in session-local time: the default case converts both fields with
     * MX_TOLOCALDATETIME and writes DATEDIFF with the keyword from getDatePartKeyword, begin
     * before end.
     */
    @Override
    protected void renderDateDiff(IContext context, ParameterizedSql builder, DatePartType operator, SelectColumn beginField, SelectColumn endField) throws InvalidQueryException {
        switch(operator) {
            // The quarter difference is the year difference times four, plus the end quarter,
            // minus the begin quarter. Begin in quarter 4 and end in quarter 1 of the following
            // year give 1 * 4 + 1 - 4 = 1; the quarter terms come from renderDatePart, so they
            // also use local time.
            case QUARTER:
                builder.append('(');
                this.renderDateDiff(context, builder, DatePartType.YEAR, beginField, endField);
                builder.append(')');
                builder.append(" * 4");
                builder.append(" + ");
                this.renderDatePart(context, builder, operator, endField);
                builder.append(" - ");
                this.renderDatePart(context, builder, operator, beginField);
                break;
            // The week difference is the day difference divided by 7, so 14 days give 2.
            case WEEK:
                builder.append('(');
                this.renderDateDiff(context, builder, DatePartType.DAY, beginField, endField);
                builder.append(')');
                builder.append(" / 7");
                break;
            default:
                String datePart = this.getDatePartKeyword(operator);
                builder.append("DATEDIFF('");
                builder.append(datePart);
                builder.append("', ");
                builder.append(LOCAL_DATETIME_FUNCTION);
                builder.append('(');
                this.renderColumnExpression(context, builder, beginField);
                this.appendSeparator(builder);
                builder.append('\'');
                builder.append(TimeZoneUtil.getSessionTimeZone(context).getID());
                builder.append('\'');
                builder.append(')');
                builder.append(", ");
                builder.append(LOCAL_DATETIME_FUNCTION);
                builder.append('(');
                this.renderColumnExpression(context, builder, endField);
                this.appendSeparator(builder);
                builder.append('\'');
                builder.append(TimeZoneUtil.getSessionTimeZone(context).getID());
                builder.append('\'');
                builder.append(')');
                builder.append(')');
        }
    }

    /**
     * Maps a part to its DATEDIFF keyword, and DAYOFYEAR, DAY and WEEKDAY all count days. QUARTER
     * and WEEK are absent and would throw, but renderDateDiff rewrites them before they reach this
     * method.
     */
    private String getDatePartKeyword(DatePartType datePart) throws InvalidQueryException {
        String sqlDatePart;
        switch(datePart) {
            case YEAR:
                sqlDatePart = "yy";
                break;
            case MONTH:
                sqlDatePart = "mm";
                break;
            case DAYOFYEAR:
            case DAY:
            case WEEKDAY:
                sqlDatePart = "dd";
                break;
            case HOUR:
                sqlDatePart = "hh";
                break;
            case MINUTE:
                sqlDatePart = "mi";
                break;
            case SECOND:
                sqlDatePart = "ss";
                break;
            case MILLISECOND:
                sqlDatePart = "ms";
                break;
            default:
                throw new InvalidQueryException("Query contains an unknown date diff definition: " + datePart);
        }

        return sqlDatePart;
    }

    /**
     * Types not listed here write nothing. FLOAT is written as DOUBLE, and STRING uses the same
     * 16777216 width as the LIKE cast in renderLeftElement.
     */
    @Override
    protected void appendDataType(ParameterizedSql builder, DataType type) {
        switch(type) {
            case BOOLEAN:
                builder.append("BOOLEAN");
                break;
            case DATETIME:
                builder.append("TIMESTAMP");
                break;
            case FLOAT:
                builder.append("DOUBLE");
                break;
            case INTEGER:
                builder.append("INT");
                break;
            case LONG:
                builder.append("BIGINT");
                break;
            case STRING:
                builder.append("VARCHAR_IGNORECASE(16777216)");
        }

    }
}
