/*
 * Turns query model objects into PostgreSQL SQL text appended to a ParameterizedSql, overriding
 * base renderer hooks where the dialect differs. renderSelect writes the select list and FROM
 * through HAVING via renderSelectClauses, then ORDER BY, LIMIT and OFFSET; renderUnionMember wraps
 * that in parentheses. For where terms, LIKE becomes case-insensitive ILIKE, non-string attributes
 * on its left are cast to text, and simple prefix patterns become a pair of range comparisons.
 * Date parts and date differences are built from EXTRACT and date_trunc in the session time zone,
 * and renderDateDiff calls itself for coarser units.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.DatePartType;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.Value;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class PostgreSqlRenderer extends BaseSqlRenderer {

    public PostgreSqlRenderer(NameGenerator nameGenerator) {
        // The double quote is passed as both the opening and closing identifier quote, which is
        // how PostgreSQL quotes identifiers.
        super('"', '"', nameGenerator);
    }

    @Override
    protected boolean isUpperCaseIdentifiers() {
        return false;
    }

    @Override
    public void renderSelect(IContext context, ParameterizedSql parameterizedSql, SelectQuery query) throws InvalidQueryException {
        // The order is fixed: the clauses up to HAVING, then ORDER BY, then LIMIT and OFFSET. Each
        // of the last two is written only when positive, so a limit of 10 with offset 0 gives just
        // " LIMIT 10", and zero or negative values add nothing.
        renderSelectClauses(query, parameterizedSql, context);
        appendOrderBy(parameterizedSql, query.getOrderByTerms());
        renderOrderByTerms(context, parameterizedSql, query.getOrderByTerms());
        if (query.getLimit() > 0) {
            parameterizedSql.append(" LIMIT " + query.getLimit());
        }
        if (query.getOffset() > 0) {
            parameterizedSql.append(" OFFSET " + query.getOffset());
        }
    }

    /**
     * Writes SELECT (with DISTINCT when asked), the column list, and then FROM, JOIN, WHERE, GROUP
     * BY and HAVING in that order. WHERE and HAVING both go through renderWhereClause.
     */
    private void renderSelectClauses(SelectQuery query, ParameterizedSql parameterizedSql, IContext context) throws InvalidQueryException {
        appendSelectKeyword(parameterizedSql, query.isDistinct());
        renderColumns(context, parameterizedSql, query.getSelectColumns(), true);

        // With DISTINCT, ORDER BY columns missing from the select list are added to it
        if (query.isDistinct() && query.getOrderByTerms() != null && query.getOrderByTerms().size() > 0) {
            OrderByTerms orderByTerms = query.getOrderByTerms();

            if (orderByTerms != null && orderByTerms.size() > 0) {
                // PostgreSQL rejects SELECT DISTINCT when an ORDER BY expression is missing from
                // the select list. toAdd stays null until a missing column is found, so nothing,
                // not even a separator, is written when every ORDER BY column is already selected.
                // Example: selecting a, b ordered by c, a appends a separator and then c.
                SelectColumns toAdd = null;
                SelectColumns selectColumns = query.getSelectColumns();
                for (OrderByTerm term : query.getOrderByTerms()) {
                    SelectColumn orderByColumn = term.getField();
                    if (selectColumns.contains(orderByColumn) == false) {
                        if (toAdd == null) {
                            toAdd = new SelectColumns();
                        }
                        toAdd.addColumns(orderByColumn);
                    }
                }
                if (toAdd != null) {
                    appendSeparator(parameterizedSql);
                    renderColumns(context, parameterizedSql, toAdd, true);
                }
            }
        }

        renderFromClause(context, parameterizedSql, query.getFrom());
        renderJoinClause(context, parameterizedSql, query.getJoin());
        appendWhere(parameterizedSql, query.getWhere());
        renderWhereClause(context, parameterizedSql, query.getWhere());
        appendGroupBy(parameterizedSql, query.getGroupColumns());
        renderGroupByColumns(context, parameterizedSql, query.getGroupColumns());
        appendHaving(parameterizedSql, query.getHaving());
        renderWhereClause(context, parameterizedSql, query.getHaving());
    }

    @Override
    protected void appendOperator(ParameterizedSql parameterizedSql, WhereTerm.WhereTermOperatorType whereTermOperatorType) {
        // Only LIKE is changed, to PostgreSQL's case-insensitive ILIKE. Every other operator keeps
        // the base rendering.
        switch (whereTermOperatorType) {
        case LIKE:
            parameterizedSql.append("ILIKE");
            break;
        default:
            super.appendOperator(parameterizedSql, whereTermOperatorType);
            break;
        }
    }

    @Override
    protected void renderAggregate(IContext context, ParameterizedSql parameterizedSql, AggregateExpr aggregate)
            throws InvalidQueryException {
        // MIN/MAX over a boolean: aggregate the value cast to INT4
        // and cast the result back to BOOLEAN
        if (IMetaPrimitive.PrimitiveType.Boolean.equals(aggregate.getExpr().getPrimitiveType())
                && (AggregateExpr.AggregateFunction.MIN.equals(aggregate.getAggregateFunction())
                        || AggregateExpr.AggregateFunction.MAX.equals(aggregate.getAggregateFunction()))) {

            // MIN and MAX on a boolean are rendered on its int4 value and cast back. Example: MAX
            // over true and false becomes CAST(MAX(CAST(x AS int4)) AS bool), which takes the max
            // of 1 and 0 and returns true. A requested DISTINCT goes inside the aggregate call.
            // Other types and functions use the base rendering.
            parameterizedSql.append("CAST(");
            parameterizedSql.append(aggregate.getAggregateFunction().toString());
            parameterizedSql.append('(');
            if (aggregate.mustDistinctAggregate()) {
                parameterizedSql.append("DISTINCT ");
            }
            parameterizedSql.append("CAST(");
            renderColumnExpression(context, parameterizedSql, aggregate.getExpr());
            parameterizedSql.append(" AS ");
            appendDataType(parameterizedSql, DataType.INTEGER);
            parameterizedSql.append(")) AS ");
            appendDataType(parameterizedSql, DataType.BOOLEAN);
            parameterizedSql.append(')');
        } else {
            super.renderAggregate(context, parameterizedSql, aggregate);
        }
    }

    /**
     * Renders a LIKE 'prefix%' on a string attribute as a range comparison on the lowercased prefix.
     */
    @Override
    protected void renderWhereTerm(IContext context, ParameterizedSql parameterizedSql, WhereTerm whereTerm)
            throws InvalidQueryException {
        // The rewrite applies only when all of these hold: the operator is LIKE, the left side is
        // an attribute of string type, and the right side is a constant Value of string type.
        if (WhereTerm.WhereTermOperatorType.LIKE.equals(whereTerm.getWhereTermOperatorType()) &&
                whereTerm.getLeftElementField() instanceof SelectorLocation &&
                IMetaPrimitive.PrimitiveType.String
                        .equals(whereTerm.getLeftElementField().getPrimitiveType()) &&
                whereTerm.getRightElementField() instanceof Value &&
                IMetaPrimitive.PrimitiveType.String
                        .equals(whereTerm.getRightElementField().getPrimitiveType())) {
            // The pattern comes from a literal string or from an unknown value's parameter. Any
            // other Value subclass leaves text null, and the term falls through to the base
            // rendering.
            String text = null;
            if (whereTerm.getRightElementField() instanceof ValueString) {
                text = ((ValueString) whereTerm.getRightElementField()).getValue();
            } else if (whereTerm.getRightElementField() instanceof ValueUnknown) {
                text = (String) ((ValueUnknown) whereTerm.getRightElementField())
                        .getParameterValue();
            }
            // The pattern must be non-blank, have at least two characters, have its first '%' as
            // the last character (so there is exactly one, trailing) and contain no '?'. For
            // example "Ab%" qualifies, while "%", "a%b%" and "a?%" do not.
            if (StringUtils.isNotBlank(text) && text.length() > 1 && text.indexOf('%') == (text.length() - 1)
                    && text.indexOf('?') == -1) {
                // Locale.ENGLISH keeps the lowercasing free of locale-specific case rules, such as
                // the Turkish dotted and dotless i.
                String lowercaseText = text.toLowerCase(Locale.ENGLISH);
                String lower = lowercaseText.substring(0, lowercaseText.length() - 1);
                char limitChar = lower.charAt(lower.length() - 1);
                // Worked example: "Abc%" gives lower "abc"; its last character 'c' becomes 'd', so
                // upper is "abd", and the term renders as column >= 'abc' with column < 'abd'. A
                // last character of 'z', '9' or punctuation skips the rewrite and uses the base
                // rendering.
                if (Character.isLetterOrDigit(limitChar) && limitChar != 'z' && limitChar != '9') {
                    char nextC = ++limitChar;
                    String upper = lower.substring(0, lower.length() - 1) + String.valueOf(nextC);
                    WhereClause newClause = new WhereClause();
                    WhereTerm termLower = new WhereTerm(WhereTerm.WhereTermOperatorType.GREATER_OR_EQUAL,
                            whereTerm.getLeftElementField(),
                            ValueUnknown.getInstanceWithValue(lower));
                    WhereTerm termUpper = new WhereTerm(WhereTerm.WhereTermOperatorType.LESS,
                            whereTerm.getLeftElementField(),
                            ValueUnknown.getInstanceWithValue(upper));
                    newClause.addItem(termLower);
                    newClause.addItem(termUpper);

                    // A negated LIKE puts NOT in front of the whole bracketed pair of comparisons.
                    if (whereTerm.mustDeny()) {
                        parameterizedSql.append("NOT ");
                    }
                    parameterizedSql.append('(');
                    renderWhereClause(context, parameterizedSql, newClause);
                    parameterizedSql.append(')');
                    // Returning here keeps the base class from also rendering the original LIKE
                    // term.
                    return;
                }
            }
        }
        super.renderWhereTerm(context, parameterizedSql, whereTerm);
    }

    @Override
    protected boolean renderLeftElement(IContext context, ParameterizedSql parameterizedSql,
            WhereTerm whereTerm) throws InvalidQueryException {

        // The base renders the left side first. Then, for LIKE on an attribute whose known
        // primitive type is not String, ::text is appended so ILIKE can match numbers or dates as
        // text. A null meta primitive leaves it uncast, and the base's return value is passed
        // through unchanged.
        boolean toggle = super.renderLeftElement(context, parameterizedSql, whereTerm);

        if (WhereTerm.WhereTermOperatorType.LIKE.equals(whereTerm.getWhereTermOperatorType())
                && whereTerm.getLeftElementField() instanceof SelectorLocation) {
            SelectorLocation sl = (SelectorLocation) whereTerm.getLeftElementField();
            IMetaPrimitive mc = sl.getMetaPrimitive();
            if (mc != null && IMetaPrimitive.PrimitiveType.String != mc.getType()) {
                parameterizedSql.append("::text");
            }
        }

        return toggle;
    }

    @Override
    public void renderOrderBy(IContext context, ParameterizedSql parameterizedSql, SelectQuery query) throws InvalidQueryException {
        // Writes only ORDER BY and paging, not the SELECT. As in renderSelect, offset and limit
        // appear only when positive.
        appendOrderBy(parameterizedSql, query.getOrderByTerms());
        renderOrderByTerms(context, parameterizedSql, query.getOrderByTerms());
        // Here OFFSET is written before LIMIT, the reverse of renderSelect; PostgreSQL
        // accepts either order.
        if (query.getOffset() > 0) {
            parameterizedSql.append(" OFFSET " + query.getOffset());
        }
        if (query.getLimit() > 0) {
            parameterizedSql.append(" LIMIT " + query.getLimit());
        }
    }

    @Override
    public void renderUnionMember(IContext context, ParameterizedSql parameterizedSql, SelectQuery query) throws InvalidQueryException {
        // The parentheses let each UNION member keep its own ORDER BY, LIMIT and OFFSET, which
        // PostgreSQL allows only inside a parenthesized member.
        parameterizedSql.append('(');
        renderSelect(context, parameterizedSql, query);
        parameterizedSql.append(')');
    }

    @Override
    protected void renderFunction(IContext context, ParameterizedSql parameterizedSql, ExtendedFunction function) throws InvalidQueryException {
        // This changes the passed function object itself, so its name stays "nextval" after the
        // call. nextval is PostgreSQL's sequence-advance function.
        if ("nextvalue".equals(function.getFunctionName())) {
            function.setFunctionName("nextval");
        }
        super.renderFunction(context, parameterizedSql, function);
    }

    @Override
    protected void renderRound(IContext context, ParameterizedSql parameterizedSql, ExtendedFunction function) throws InvalidQueryException {
        // The first SelectColumn argument is the value and the second is the precision; elements
        // that are not SelectColumn are skipped. The value is cast to numeric because PostgreSQL's
        // two-argument ROUND is defined for numeric. Example: ROUND(x::numeric, 2).
        parameterizedSql.append("ROUND(");
        SelectColumn col1 = null;
        SelectColumn col2 = null;
        int i = 0;
        for (Object obj : function) {
            if (obj instanceof SelectColumn) {
                if (i++ == 0) {
                    col1 = (SelectColumn) obj;
                } else {
                    col2 = (SelectColumn) obj;
                }
            }
        }
        renderColumnExpression(context, parameterizedSql, col1);
        parameterizedSql.append("::numeric, ");
        renderColumnExpression(context, parameterizedSql, col2);
        parameterizedSql.append(')');
    }

    @Override
    protected void renderDatePart(IContext context, ParameterizedSql parameterizedSql, DatePartType datePart, SelectColumn expr)
            throws InvalidQueryException {
        // Every part is wrapped as (EXTRACT ...)::integer. An unlisted part type appends nothing
        // between the parentheses.
        parameterizedSql.append('(');
        // date parts are rendered with EXTRACT
        switch (datePart) {
        case YEAR:
            renderExtract(parameterizedSql, "YEAR", expr, context);
            break;
        case QUARTER:
            renderExtract(parameterizedSql, "QUARTER", expr, context);
            break;
        case MONTH:
            renderExtract(parameterizedSql, "MONTH", expr, context);
            break;
        case DAYOFYEAR:
            renderExtract(parameterizedSql, "DOY", expr, context);
            break;
        case DAY:
            renderExtract(parameterizedSql, "DAY", expr, context);
            break;
        case WEEK:
            renderExtract(parameterizedSql, "WEEK", expr, context);
            break;
        case WEEKDAY:
            // DOW counts Sunday as 0 through Saturday as 6, so adding 1 gives 1 to 7.
            renderExtract(parameterizedSql, "DOW", expr, context);
            parameterizedSql.append(" + 1");
            break;

        case HOUR:
            renderExtract(parameterizedSql, "HOUR", expr, context);
            break;
        case MINUTE:
            renderExtract(parameterizedSql, "MINUTE", expr, context);
            break;
        case SECOND:
            // floor drops the fractional seconds that EXTRACT returns, so 12.345 becomes 12.
            parameterizedSql.append("floor(");
            renderExtract(parameterizedSql, "SECOND", expr, context);
            parameterizedSql.append(')');
            break;
        case MILLISECOND:
            // MILLISECONDS includes the whole seconds, so those are subtracted
            renderExtract(parameterizedSql, "MILLISECONDS", expr, context);
            parameterizedSql.append(" - (");
            parameterizedSql.append("floor(");
            renderExtract(parameterizedSql, "SECOND", expr, context);
            parameterizedSql.append(')');
            parameterizedSql.append(" * 1000)");
            break;
        default:
            break;
        }
        parameterizedSql.append(")::integer");
    }

    private void renderExtract(ParameterizedSql parameterizedSql, String datePartParameter,
            SelectColumn expr, IContext context) throws InvalidQueryException {
        // The session time zone is read from the context on every call, so each EXTRACT uses the
        // zone of the current session.
        String timezoneId = TimeZoneUtil.getSessionTimeZone(context).getID();
        parameterizedSql.append("EXTRACT(");
        parameterizedSql.append(datePartParameter);
        parameterizedSql.append(" FROM ");
        renderColumnExpression(context, parameterizedSql, expr);

        // if select column is not a property then it is cast to the timestamp type
        if (!(expr instanceof SelectorLocation)) {
            parameterizedSql.append("::timestamp");
        }

        // convert from UTC to the session time zone
        parameterizedSql.append(" AT TIME ZONE 'UTC' AT TIME ZONE '" + timezoneId + "'");

        parameterizedSql.append(')');
    }

    @Override
    protected void renderDateDiff(IContext context, ParameterizedSql parameterizedSql, DatePartType datePart, SelectColumn startExpr,
            SelectColumn endExpr) throws InvalidQueryException {
        parameterizedSql.append('(');
        // When wantsDatePart is true, the final step appends part(end) - part(start) for the
        // requested unit. Each case before it first adds the difference in a coarser unit,
        // converted to this unit. YEAR falls to default and yields only year(end) - year(start).
        boolean wantsDatePart = true;
        switch (datePart) {
        case QUARTER:
            // Example: a start in quarter 4 and an end in quarter 1 of the next year give 1 * 4 +
            // 1 - 4 = 1.
            parameterizedSql.append('(');
            renderDateDiff(context, parameterizedSql, DatePartType.YEAR, startExpr, endExpr);
            parameterizedSql.append(')');
            parameterizedSql.append(" * 4");
            parameterizedSql.append(" + ");
            break;
        case MONTH:
            // Example: a start in December and an end in January of the next year give 1 * 12 + 1
            // - 12 = 1.
            parameterizedSql.append('(');
            renderDateDiff(context, parameterizedSql, DatePartType.YEAR, startExpr, endExpr);
            parameterizedSql.append(')');
            parameterizedSql.append(" * 12");
            parameterizedSql.append(" + ");
            break;
        case DAYOFYEAR:
        case DAY:
        case WEEKDAY:
            // The three day-like parts all count days the same way. Seconds between the month
            // starts are divided by 86400, then the day-of-month difference is added. Example:
            // from the 30th of a 31-day month to the 2nd of the next month gives 31 + 2 - 30 = 3.
            wantsDatePart = false;
            // 1) total amount of months are calculated
            // 2) that total amount of months is added in days
            // 3) now epoch is used for getting difference in days
            renderEpochDiff(parameterizedSql, DatePartType.MONTH, startExpr, endExpr, context);
            parameterizedSql.append(" / (3600 * 24)");
            parameterizedSql.append(" + ");
            renderDatePart(context, parameterizedSql, DatePartType.DAY, endExpr);
            parameterizedSql.append(" - ");
            renderDatePart(context, parameterizedSql, DatePartType.DAY, startExpr);
            break;
        case WEEK:
            // 1) total amount of years are calculated
            // 2) that total amount of years is added in weeks
            // 3) now epoch is used for getting difference in weeks
            renderEpochDiff(parameterizedSql, DatePartType.YEAR, startExpr, endExpr, context);
            parameterizedSql.append(" / (3600 * 24 * 7)");
            parameterizedSql.append(" + ");
            break;
        case HOUR:
            // Example: from 23:00 to 01:00 the next day, the day-start difference is 86400 / 3600
            // = 24, and 24 + 1 - 23 = 2.
            renderEpochDiff(parameterizedSql, DatePartType.DAY, startExpr, endExpr, context);
            parameterizedSql.append(" / 3600");
            parameterizedSql.append(" + ");
            break;
        case MINUTE:
            renderEpochDiff(parameterizedSql, DatePartType.HOUR, startExpr, endExpr, context);
            parameterizedSql.append(" / 60");
            parameterizedSql.append(" + ");
            break;
        case SECOND:
            // Epoch is already in seconds, so no division is needed before the seconds difference
            // is added.
            renderEpochDiff(parameterizedSql, DatePartType.MINUTE, startExpr, endExpr, context);
            parameterizedSql.append(" + ");
            break;
        case MILLISECOND:
            parameterizedSql.append('(');
            // Seconds are worked out by the recursive call, multiplied by 1000, and the
            // millisecond-part difference is added.
            renderDateDiff(context, parameterizedSql, DatePartType.SECOND, startExpr, endExpr);
            parameterizedSql.append(')');
            parameterizedSql.append(" * 1000");
            parameterizedSql.append(" + ");
            break;
        default:
            break;
        }
        if (wantsDatePart) {
            renderDatePart(context, parameterizedSql, datePart, endExpr);
            parameterizedSql.append(" - ");
            renderDatePart(context, parameterizedSql, datePart, startExpr);
        }
        parameterizedSql.append(")::integer");
    }

    /**
     * EXTRACT(epoch FROM ...) gives the seconds between the two truncated values. Both sides are
     * moved to the session time zone before truncation, so boundaries fall at local midnights,
     * month starts and so on. Within this class it is called with YEAR, MONTH, DAY, HOUR or
     * MINUTE.
     */
    private void renderEpochDiff(ParameterizedSql parameterizedSql, DatePartType datePart,
            SelectColumn startExpr, SelectColumn endExpr, IContext context) throws InvalidQueryException {
        // Difference of dates using epoch is calculated as follows:
        // EXTRACT(epoch FROM DATE_TRUNC(interval, endExpr) - DATE_TRUNC(interval, startExpr))
        String epochInterval;
        switch (datePart) {
        case YEAR:
            epochInterval = "year";
            break;
        case MONTH:
            epochInterval = "month";
            break;
        case DAY:
            epochInterval = "day";
            break;
        case HOUR:
            epochInterval = "hour";
            break;
        case MINUTE:
            epochInterval = "minute";
            break;
        case SECOND:
            epochInterval = "second";
            break;
        default:
            // Any other part type cannot be used as a truncation unit and fails at render time
            // with a runtime exception.
            throw new ConnectionBusRuntimeException("Incorrect epoch interval type: " + datePart);
        }
        final String timezoneId = TimeZoneUtil.getSessionTimeZone(context).getID();
        parameterizedSql.append("EXTRACT(");
        parameterizedSql.append("epoch");
        parameterizedSql.append(" FROM ");
        parameterizedSql.append("date_trunc('").append(epochInterval).append("', ");
        renderColumnExpression(context, parameterizedSql, endExpr);
        parameterizedSql.append(" AT TIME ZONE 'UTC' AT TIME ZONE '" + timezoneId + "'");
        parameterizedSql.append(')');
        parameterizedSql.append(" - ");
        parameterizedSql.append("date_trunc('").append(epochInterval).append("', ");
        renderColumnExpression(context, parameterizedSql, startExpr);
        parameterizedSql.append(" AT TIME ZONE 'UTC' AT TIME ZONE '" + timezoneId + "'");
        parameterizedSql.append(')');
        parameterizedSql.append(')');
    }

    @Override
    protected void appendDataType(ParameterizedSql parameterizedSql, DataType dataType) {
        // Maps model types to PostgreSQL type names. Any other data type appends nothing.
        switch (dataType) {
        case BOOLEAN:
            parameterizedSql.append("bool");
            break;
        case DATETIME:
            parameterizedSql.append("timestamp");
            break;
        case FLOAT:
            parameterizedSql.append("float8");
            break;
        case INTEGER:
            parameterizedSql.append("int4");
            break;
        case LONG:
            parameterizedSql.append("int8");
            break;
        case STRING:
            parameterizedSql.append("varchar");
            break;
        default:
            break;
        }
    }

    @Override
    protected void appendBoolean(ParameterizedSql parameterizedSql, ValueBoolean value) {
        // Booleans are written as the keyword literals TRUE and FALSE.
        parameterizedSql.append(value.getValue() ? "TRUE" : "FALSE");
    }
}
