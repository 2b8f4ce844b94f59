/*
 * Turns query model objects into SQL text for SELECT, UPDATE, INSERT and DELETE. Each public
 * render call creates one SqlBuilder, and every write method appends text and bound parameters to
 * it. Rendering is recursive descent: query bodies call subclass hooks for query parts, tails,
 * union parts, data types and date functions. Those hooks use the shared writers for columns,
 * conditions, expressions and literals, which call back into renderQueryBody for subqueries.
 * Clause writers emit only the keyword, so each must be followed by its item writer, and
 * formatStatements separately inlines parameter values into finished commands.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;

public abstract class AbstractSqlRenderer implements QueryRenderer {

    /**
     * Platform line separator from SystemUtils, placed between clauses, so the rendered text
     * differs between operating systems, for example "\r\n" on Windows and "\n" elsewhere.
     */
    protected final String lineSeparator = SystemUtils.LINE_SEPARATOR;

    /**
     * Characters wrapped around every identifier except "*"; a dialect passes a pair such as '"'
     * and '"' or '[' and ']'.
     */
    protected char openQuote;
    protected char closeQuote;

    /**
     * Only stored here and returned by getNameMapper; no rendering method in this class reads it.
     */
    private SqlNameMapper nameMapper;

    /**
     * Written instead of '+' between string-typed operands in writeListItem; dialects change it
     * through setConcatOperator.
     */
    private String concatOperator = "||"; // Default concat operator

    public AbstractSqlRenderer(char openQuote, char closeQuote, SqlNameMapper nameMapper) {
        this.openQuote = openQuote;
        this.closeQuote = closeQuote;
        this.nameMapper = nameMapper;
    }

    @Override
    public SqlBuilder renderSelect(IContext context, QueryExpression query) throws InvalidQueryException {
        // A fresh SqlBuilder per call keeps the text and parameters of separate renders apart.
        SqlBuilder sql = new SqlBuilder();
        renderQueryBody(context, sql, query);
        return sql;
    }

    /**
     * Shared by top-level queries, FROM subqueries, subquery expressions and INSERT sources. A
     * union renders each sub-query with renderUnionPart, puts separator lines between them, then
     * calls renderQueryTail once for the whole union. A plain query goes straight to
     * renderQueryPart. For example, sub-queries A, B flagged union-all and C not flagged give A,
     * UNION ALL, B, UNION, C on separate lines, followed by the tail.
     */
    protected void renderQueryBody(IContext context, SqlBuilder sql, QueryExpression query) throws InvalidQueryException {
        if (query.isUnion()) {
            boolean first = true;
            for (QueryExpression subQuery : query.getSubQueries()) {
                if (first) {
                    first = false;
                } else {
                    sql.append(lineSeparator)
                            .append("UNION");
                    // The union-all flag of the part after the separator decides whether that
                    // separator is UNION or UNION ALL; the first part's flag is never read.
                    if (subQuery.isUnionAll()) {
                        sql.append(" ALL");
                    }
                    sql.append(lineSeparator);
                }
                renderUnionPart(context, sql, subQuery);
            }
            renderQueryTail(context, sql, query);

        } else {
            renderQueryPart(context, sql, query);
        }
    }

    public abstract void renderQueryPart(IContext context, SqlBuilder sql, QueryExpression query) throws InvalidQueryException;
    public abstract void renderQueryTail(IContext context, SqlBuilder sql, QueryExpression query) throws InvalidQueryException;
    public abstract void renderUnionPart(IContext context, SqlBuilder sql, QueryExpression query) throws InvalidQueryException;

    /**
     * Hook for dialects that need upper-case names; when it returns true, writeIdentifier
     * upper-cases every quoted name.
     */
    protected boolean upperCaseNames() {
        return false;
    }

    @Override
    public SqlBuilder renderUpdate(IContext context, UpdateQuery update) {
        try {
            return buildUpdate(context, update);
        } catch (InvalidQueryException e) {
            throw new ConnectionBusRuntimeException(e);
        }
    }

    @Override
    public SqlBuilder renderInsert(IContext context, InsertStatement insert) throws InvalidQueryException {
        return buildInsert(context, insert);
    }

    @Override
    public SqlBuilder renderDelete(IContext context, DeleteStatement delete) throws InvalidQueryException {
        return  buildDelete(context, delete);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Common SELECT rendering methods
    /////////////////////////////////////////////////////////////////////////////////////////

    String sortColumnAlias(String name) {
        // Alias for a sort column; for example "price" becomes "sort_price". It is
        // package-private, so only code in the same package calls it.
        return "sort_" + name;
    }

    protected void writeSelectKeyword(SqlBuilder sql, boolean distinct) {
        sql.append("SELECT ");
        if (distinct) {
            sql.append("DISTINCT ");
        }
    }

    /**
     * Select-list form: an alias follows the expression after a space, with no AS keyword.
     */
    protected void writeColumns(IContext context, SqlBuilder sql, ExpressionList columns) throws InvalidQueryException {
        writeColumnList(context, sql, columns, false);
    }

    /**
     * A null or empty list writes nothing. Items are split by writeColumnSeparator, which puts
     * each one on its own line.
     */
    protected void writeColumnList(IContext context, SqlBuilder sql, ExpressionList columns, boolean withAlias) throws InvalidQueryException {
        if (columns != null && columns.size() > 0) {
            writeColumnWithAlias(context, sql, columns.get(0), withAlias);
            for (int i = 1; i < columns.size(); i++) {
                writeColumnSeparator(sql);
                writeColumnWithAlias(context, sql, columns.get(i), withAlias);
            }
        }
    }

    protected void writeColumn(IContext context, SqlBuilder sql, Expression expression) throws InvalidQueryException {
        writeColumnWithAlias(context, sql, expression, false);
    }

    /**
     * With alias total, an expression renders as EXPR "total", or as EXPR AS "total" when
     * withAlias is true (quotes come from openQuote and closeQuote). Null and empty aliases are
     * both skipped.
     */
    protected void writeColumnWithAlias(IContext context, SqlBuilder sql, Expression expression, boolean withAlias) throws InvalidQueryException {
        writeExpression(context, sql, expression);
        String alias = expression.getAlias();
        if (alias != null && !alias.equals("")) {
            sql.append(" ");
            if (withAlias) {
                sql.append("AS ");
            }
            writeIdentifier(sql, expression.getAlias());
        }
    }

    protected void writeColumnSeparator(SqlBuilder sql) {
        sql.append(", " + lineSeparator);
    }

    protected void writeFromKeyword(SqlBuilder sql) {
        sql.append(lineSeparator + " FROM ");
    }

    /**
     * A null list writes no FROM at all, while a non-null empty list writes the bare FROM keyword.
     * Items are joined by ", " on one line.
     */
    protected void writeFromClause(IContext context, SqlBuilder sql, SelectItemList fromClause) throws InvalidQueryException {
        if (fromClause != null) {
            writeFromKeyword(sql);
            boolean first = true;
            for (NamedItem item : fromClause.getItems()) {
                if (first) {
                    first = false;
                } else {
                    sql.append(", ");
                }
                writeFromItem(context, sql, item);
            }
        }
    }

    /**
     * Each join starts a new line with the join type's text, then the source and an optional ON
     * conjunction. A join whose ON is null gets no ON keyword.
     */
    protected void writeJoins(IContext context, SqlBuilder sql, FromClause joins) throws InvalidQueryException {
        if (joins != null) {
            for (Join join : joins.getItems()) {
                sql.append(lineSeparator + " " + join.getJoinType().toString() + " ");
                writeFromItem(context, sql, join.getFrom());
                if (join.getOn() != null) {
                    sql.append(" ON ");
                    writeConjunction(context, sql, join.getOn());
                }
            }
        }
    }

    /**
     * A table writes its quoted full name, and a subquery recurses into renderQueryBody inside
     * parentheses; either may be followed by a quoted alias. Any other item, including null,
     * throws InvalidQueryException naming its class.
     */
    protected void writeFromItem(IContext context, SqlBuilder sql, NamedItem item) throws InvalidQueryException {
        String alias;
        if (item instanceof ColumnSource) {
            ColumnSource source = (ColumnSource)item;
            writeIdentifier(sql, source.getFullName());
            alias = source.getAlias();
        } else if (item instanceof SubQuery) {
            SubQuery subQuery = (SubQuery)item;
            sql.append('(');
            renderQueryBody(context, sql, subQuery.getQuery());
            sql.append(')');
            alias = subQuery.getAlias();
        } else {
            throw new InvalidQueryException("Unknown from expression type: " + (item == null ? "null" : item.getClass().toString()));
        }
        if (alias != null && !alias.equals("")) {
            sql.append(" ");
            writeIdentifier(sql, alias);
        }
    }

    /**
     * Appends the qualifier raw and unquoted, unlike writeQualifiedName, which quotes both parts.
     */
    protected void writeTableQualifier(SqlBuilder sql, String qualifier) {
        sql.append(qualifier + ".");
    }

    /**
     * Writes only the WHERE keyword, and only when there is at least one condition. The caller
     * must follow it with writeConjunction, which also writes nothing for no conditions, so the
     * two stay in step.
     */
    protected void writeWhereClause(SqlBuilder sql, CompoundCondition where) {
        if (where != null && where.getConditions() != null && where.getConditions().size() > 0) {
            sql.append(lineSeparator + " WHERE ");
        }
    }

    /**
     * Same contract as writeWhereClause, but for HAVING.
     */
    protected void writeHavingClause(SqlBuilder sql, CompoundCondition where) {
        if (where != null && where.getConditions() != null && where.getConditions().size() > 0) {
            sql.append(lineSeparator + " HAVING ");
        }
    }

    /**
     * Dispatches a condition that appears as an expression: compound conditions go to
     * writeConjunction, and everything else is treated as a comparison.
     */
    private void writeCondition(IContext context, SqlBuilder sql, ConditionExpression condition) throws InvalidQueryException {
        if (condition instanceof CompoundCondition) {
            writeConjunction(context,sql, (CompoundCondition)condition);
        } else {
            writeComparison(context, sql, (ComparisonCondition)condition);
        }
    }

    /**
     * Joins the child conditions with the compound's boolean operator. Negation writes NOT before
     * the group, with parentheses only for two or more children, so the output is NOT (a AND b)
     * but NOT a. Nested compounds are always parenthesised, so mixed operators keep their
     * structure: a AND (b OR c). A null compound or an empty list writes nothing.
     */
    protected void writeConjunction(IContext context, SqlBuilder sql, CompoundCondition where) throws InvalidQueryException {
        if (where != null) {
            List conditions = where.getConditions();
            if (conditions != null && conditions.size() > 0) {
                if (where.isNegated()) {
                    sql.append("NOT ");
                    if (conditions.size() > 1) {
                        sql.append('(');
                    }
                }

                boolean first = true;
                for (ConditionExpression condition : (List<ConditionExpression>) conditions) {
                    // Add boolean operator if this is not the first condition
                    if (first) {
                        first = false;
                    } else {
                        writeBooleanOperator(sql, where.getBooleanOperator());
                    }

                    // Check condition type and either write comparison or recurse
                    if (condition instanceof CompoundCondition) {
                        sql.append('(');
                        writeConjunction(context, sql, (CompoundCondition)condition);
                        sql.append(')');
                    } else if (condition instanceof ComparisonCondition) {
                        writeComparison(context, sql, (ComparisonCondition)condition);
                    }
                }

                // Closes the parenthesis opened above under the same negation and size test, so
                // the two always balance.
                if (where.isNegated() && conditions.size() > 1) {
                    sql.append(')');
                }
            }
        }
    }

    /**
     * Returns false when there is no left operand, so writeComparisonBody drops the space and the
     * output starts directly with the operator.
     */
    protected boolean writeComparisonOperand(IContext context, SqlBuilder sql, ComparisonCondition comparison) throws InvalidQueryException {
        boolean hasLeft = true;
        if (comparison.getLeft() != null) {
            writeExpression(context, sql, comparison.getLeft());
        } else {
            hasLeft = false;
        }
        return hasLeft;
    }

    /**
     * Literals bypass writeExpression, so the unary minus prefix is checked again here. BETWEEN
     * needs a ListValue whose first two items become x AND y; any other literal throws
     * ConnectionBusRuntimeException. A missing right side writes the true boolean literal in its
     * place.
     */
    protected void writeComparisonRight(IContext context, SqlBuilder sql, ComparisonCondition comparison) throws InvalidQueryException {
        if (comparison.getRight() != null) {
            Expression right = comparison.getRight();
            if (right instanceof Literal) {
                if(Expression.Operator.SUBTRACTION.equals(right.getOperator()))
                    sql.append(right.getOperator());

                if (ComparisonCondition.ComparisonOperator.BETWEEN.equals(comparison.getComparisonOperator())) {
                    if (! (right instanceof ListValue)) {
                        throw new ConnectionBusRuntimeException("Unknown count of parameters for operator BETWEEN: " + comparison);
                    }
                    List list =((ListValue) right).getItems();
                    writeLiteral(sql, (Literal) list.get(0));
                    sql.append(" AND ");
                    writeLiteral(sql, (Literal) list.get(1));
                }
                else {
                    writeLiteral(sql, (Literal)right);
                }

            } else {
                writeExpression(context, sql, right);
            }
        } else {
            writeBooleanLiteral(sql, BooleanLiteral.getTrue());
        }
    }

    /**
     * An inequality between a column and a non-null literal gets the null-inclusive form; every
     * other comparison goes to writeComparisonBody unchanged.
     */
    protected void writeComparison(IContext context, SqlBuilder sql, ComparisonCondition comparison) throws InvalidQueryException {
        if (! writeNullSafeEquality(context, sql, comparison)) {
            writeComparisonBody(context, sql, comparison);
        }
    }

    /**
     * In SQL, col <> 5 is unknown when col is NULL, so those rows would be filtered out; wrapping
     * it as (col <> 5 OR col IS NULL) keeps them. This applies only to NOT_EQUAL, or to negated
     * EQUAL, with a column on one side and a literal on the other, in either order. It returns
     * true when it wrote the output and false so the caller renders normally.
     */
    private boolean writeNullSafeEquality(IContext context, SqlBuilder sql, ComparisonCondition comparison) throws InvalidQueryException {
        boolean negated = comparison.isNegated();
        ComparisonCondition.ComparisonOperator operator = comparison.getComparisonOperator();

        // Check if this is an inequality, written either as NOT_EQUAL or as negated EQUAL
        if (ComparisonCondition.ComparisonOperator.NOT_EQUAL.equals(operator) && !negated
                || ComparisonCondition.ComparisonOperator.EQUAL.equals(operator) && negated) {

            SelectColumn attr = null;
            Literal val = null;

            // (lhs: column = 'value')
            if (comparison.getLeft() instanceof SelectColumn) {
                if (!(comparison.getRight() instanceof Literal))
                    return false;
                attr = (SelectColumn)comparison.getLeft();
                val = (Literal)comparison.getRight();
            }

            // (lhs: 'value' = column)
            else if (comparison.getRight() instanceof SelectColumn) {
                if (!(comparison.getLeft() instanceof Literal))
                    return false;
                attr = (SelectColumn)comparison.getRight();
                val = (Literal)comparison.getLeft();
            }

            // Both column and value must be found in any combination
            else
                return false;

            // where ({left not equal right} or {column is null})

            // Check if the value is null
            if (val instanceof NullLiteral)
                return false;

            // The first body keeps the original operator and negation. The second is a new IS
            // comparison of the column alone against NULL.
            sql.append('(');
            writeComparisonBody(context, sql, comparison);
            writeBooleanOperator(sql, CompoundCondition.BooleanOperator.OR);
            writeComparisonBody(context, sql, new ComparisonCondition(ComparisonCondition.ComparisonOperator.IS, attr, NullLiteral.getInstance()));
            sql.append(')');
            return true;
        }
        return false;
    }

    /**
     * Writes [NOT] left operator right. A NULL on either side is moved to the right, EQUAL becomes
     * IS, and NOT_EQUAL becomes IS with the negation flipped: a = NULL gives a IS NULL, a <> NULL
     * gives NOT a IS NULL, and a negated a <> NULL gives a IS NULL. A null operator writes the
     * operands with nothing between them.
     */
    protected void writeComparisonBody(IContext context, SqlBuilder sql, ComparisonCondition comparison) throws InvalidQueryException {
        boolean negated = comparison.isNegated();
        ComparisonCondition.ComparisonOperator operator = comparison.getComparisonOperator();

        // Check whether left hand side operand is NULL and right is not
        boolean rightIsNull = comparison.getRight() instanceof NullLiteral;
        // The swap changes the comparison object itself: afterwards its left holds the former
        // right side and its right holds the NULL literal. Any later rendering of the same object
        // sees the swapped form.
        if (!rightIsNull && comparison.getLeft() instanceof NullLiteral) {
            // Reverse sides to unify left-null and right-null into one common code
            comparison.setLeft(comparison.getRight());
            comparison.setRight(NullLiteral.getInstance());
            rightIsNull = true;
        }

        // Rewrite NULL comparison to use proper SQL operators
        if (rightIsNull) {
            if (ComparisonCondition.ComparisonOperator.EQUAL.equals(operator)) {
                operator = ComparisonCondition.ComparisonOperator.IS;
            } else if (ComparisonCondition.ComparisonOperator.NOT_EQUAL.equals(operator)) {
                operator = ComparisonCondition.ComparisonOperator.IS;
                negated = !negated; // NOT_EQUAL NULL is written as NOT ... IS NULL
            }
        }

        // Write optional NOT and comparison
        if (negated) {
            sql.append("NOT ");
        }
        boolean hasLeft = writeComparisonOperand(context, sql, comparison);
        if (operator != null) {
            if (hasLeft)
                sql.append(" ");
            writeComparisonOperator(sql, operator);
            sql.append(" ");
        }
        writeComparisonRight(context, sql, comparison);
    }

    /**
     * A SUBTRACTION operator on a standalone expression marks a negative, so it is written as a
     * prefix, as in -"amount". writeListItem calls writeExpressionBody instead, because there the
     * operator sits between items.
     */
    protected void writeExpression(IContext context, SqlBuilder sql, Expression expression) throws InvalidQueryException {
        if (expression != null && Expression.Operator.SUBTRACTION.equals(expression.getOperator()))
            sql.append(expression.getOperator());
        writeExpressionBody(context,sql,expression);
    }

    /**
     * Dispatches on runtime type. A SubQuery is parenthesised and rendered through
     * renderQueryBody. A null expression, or any type not listed, throws InvalidQueryException.
     */
    protected void writeExpressionBody(IContext context, SqlBuilder sql, Expression expression) throws InvalidQueryException {
        if (expression instanceof SelectColumn) {
            writeColumnRef(sql, ((SelectColumn)expression));
        } else if (expression instanceof AggregateExpression) {
            writeAggregate(context, sql, ((AggregateExpression)expression));
        } else if (expression instanceof Literal) {
            writeLiteral(sql, ((Literal)expression));
        } else if (expression instanceof CompositeExpression) {
            writeExpressionList(context, sql, ((CompositeExpression)expression));
        } else if (expression instanceof FunctionExpression) {
            writeFunction(context, sql, ((FunctionExpression)expression));
        } else if (expression instanceof CaseExpression){
            writeCase(context, sql, ((CaseExpression) expression));
        } else if (expression instanceof ConditionExpression) {
            writeCondition(context, sql, (ConditionExpression)expression);
        } else if (expression instanceof SubQuery) {
            sql.append('(');
            writeSubqueryExpression(context, sql, (SubQuery)expression);
            sql.append(')');
        } else if (expression == null) {
            throw new InvalidQueryException("Unknown null expression.");
        } else {
            throw new InvalidQueryException("Unknown expression type: " + expression.getClass().toString());
        }
    }

    /**
     * One part gives "name" and two give "qualifier"."name"; any other count writes nothing.
     */
    protected void writeColumnRef(SqlBuilder sql, SelectColumn column) {
        switch (column.getColumnCount()) {
            case 1:
                writeIdentifier(sql, column.getColumn(0));
                break;
            case 2:
                writeQualifiedName(sql, column.getColumn(0), column.getColumn(1));
                break;
        }
    }

    /**
     * Writes TYPE(expr) or TYPE(DISTINCT expr), with TYPE taken from the aggregate type's text.
     */
    protected void writeAggregate(IContext context, SqlBuilder sql, AggregateExpression aggregate) throws InvalidQueryException {
        sql.append(aggregate.getType().toString());
        sql.append('(');
        if (aggregate.isDistinct()) {
            sql.append("DISTINCT ");
        }
        writeExpression(context, sql, aggregate.getExpression());
        sql.append(')');
    }

    /**
     * Object ids are inlined as their long value. ObjectValue and StringLiteral go through
     * writeStringLiteral, which also registers a parameter, and booleans and dates use overridable
     * writers. A ListValue renders its items recursively as (a, b, c), or as () when empty. Any
     * other literal falls back to its raw text.
     */
    protected void writeLiteral(SqlBuilder sql, Literal literal) {
        if (literal instanceof ObjectIdLiteral) {
            sql.append(((ObjectIdLiteral) literal).getIdentifier().toLong());

        } else if (literal instanceof ObjectValue) {
            writeStringLiteral(sql, ((ObjectValue)literal));
        } else if (literal instanceof BooleanLiteral) {
            writeBooleanLiteral(sql, (BooleanLiteral)literal);
        } else if (literal instanceof StringLiteral) {
            writeStringLiteral(sql, ObjectValue.ofValue(((StringLiteral) literal).getValue()));
        } else if (literal instanceof DateLiteral) {
            writeDateLiteral(sql, (DateLiteral)literal);
        } else if (literal instanceof ListValue) {
            ListValue list = (ListValue)literal;

            sql.append('(');
            Iterator iterator = list.iterator();
            if (iterator.hasNext()) {
                writeLiteral(sql, (Literal) iterator.next());
                while (iterator.hasNext()) {
                    sql.append(", ");
                    writeLiteral(sql, (Literal) iterator.next());
                }
            }
            sql.append(')');

        } else if (!(literal instanceof StringLiteral)) {
            sql.append(literal.getText());
        }
    }

    /**
     * Overridable for dialects that spell booleans differently; the default writes the literal's
     * own text.
     */
    protected void writeBooleanLiteral(SqlBuilder sql, BooleanLiteral literal) {
        sql.append(literal.getText()); // Default SQL boolean literal
    }

    protected void writeDateLiteral(SqlBuilder sql, DateLiteral literal) {
        // SimpleDateFormat is built for each call because it is not thread-safe. The format uses
        // the JVM default time zone, for example '20240131 14:05:09.250' with no zone in the output.
        sql.append(String.format("'%s'", new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS").format(literal.getDate())));
    }

    /**
     * Appends the literal's text and records the value in the builder's parameter list in the same
     * step, so parameters are stored in the same order as their text.
     */
    protected void writeStringLiteral(SqlBuilder sql, ObjectValue literal) {
        sql.append(literal.getText());
        sql.addParameter(literal);
    }

    /**
     * Renders a parenthesised arithmetic chain in which each item carries the operator joining it
     * to the previous one; the first item's operator is never written. The concat operator
     * replaces '+' when this item or the previous one is typed String, Enum or HashString. For
     * a(String), b(Integer) and c(Integer), all ADDITION, the default gives (a || b + c). An item
     * with no primitive type counts as non-string.
     */
    protected void writeExpressionList(IContext context, SqlBuilder sql, CompositeExpression list) throws InvalidQueryException {
        boolean first = true;
        boolean previousWasString = false;
        sql.append('(');
        for (Expression item : list) {
            boolean isString = false;
            IMetaPrimitive.PrimitiveType type = item.getPrimitiveType();
            if (type != null)
                isString = IMetaPrimitive.PrimitiveType.String.equals(type) || IMetaPrimitive.PrimitiveType.Enum.equals(type) || IMetaPrimitive.PrimitiveType.HashString.equals(type);

            // String operands are joined with the concat operator instead of '+'
            boolean concatSep = previousWasString || isString;
            previousWasString = isString;

            writeListItem(context, sql, item, first, concatSep);
            if (first) {
                first = false;
            }
        }
        sql.append(')');
    }

    /**
     * Each item after the first gets " op " before it, using the operator's text or the concat
     * operator. The body is then written without the unary minus prefix.
     */
    protected void writeListItem(IContext context, SqlBuilder sql, Expression item, boolean first, boolean concatSep) throws InvalidQueryException {
        if (!first) {
            sql.append(' ');
            if (Expression.Operator.ADDITION.equals(item.getOperator()) && concatSep) {
                sql.append(concatOperator);
            } else {
                sql.append(item.getOperator());
            }
            sql.append(' ');
        }
        writeExpressionBody(context, sql, item);
    }

    /**
     * Writes a modulo with the MOD function, "MOD(a, b)", for the dialects without a modulo
     * operator. Further operands follow it, each with its own operator: "(MOD(a, b) * c)".
     */
    protected void writeModuloFunction(IContext context, SqlBuilder sql, CompositeExpression composite) throws InvalidQueryException {
        // Needs at least two expressions, or the second get throws IndexOutOfBoundsException. The
        // third and later items keep their own operators and never use the concat operator, and
        // the outer parentheses appear only when there are three or more.
        List<Expression> expressions = composite.getExpressions();
        if (expressions.size() > 2) {
            sql.append('(');
        }
        sql.append("MOD(");
        writeExpressionBody(context, sql, expressions.get(0));
        sql.append(", ");
        writeExpressionBody(context, sql, expressions.get(1));
        sql.append(')');
        for (int i = 2; i < expressions.size(); i++) {
            writeListItem(context, sql, expressions.get(i), false, false);
        }
        if (expressions.size() > 2) {
            sql.append(')');
        }
    }

    /**
     * A typed function goes to its own writer, and a type not listed in the switch writes nothing.
     * An untyped function writes its name and then its arguments inside parentheses: Expressions
     * are rendered, and other objects are appended as their string form.
     */
    protected void writeFunction(IContext context, SqlBuilder sql, FunctionExpression function) throws InvalidQueryException {
        if(function.getType() != null) {
            switch(function.getType()) {
                case DATEPART :
                    writeDatePart(context, sql, function);
                    break;
                case DATEDIFF:
                    writeDateDiff(context, sql, function);
                    break;
                case CAST:
                    writeCast(context, sql, function);
                    break;
                case ROUND:
                    writeRound(context, sql, function);
                    break;
                case COALESCE:
                    writeCoalesce(context, sql, function);
                    break;
                case LENGTH:
                    writeLength(context, sql, function);
                    break;
                case LEFT:
                    writeSubstring(context, sql, function);
                    break;
            }
        } else {
            sql.append(function.getFunctionName());
            sql.append('(');
            for (Object argument : function) {
                if (argument instanceof Expression) {
                    writeExpression(context, sql, (Expression)argument);
                } else {
                    sql.append(argument);
                }
            }
            sql.append(')');
        }
    }

    /**
     * Only the first expression argument is used. The name comes from a separate hook so a dialect
     * can write a different function name.
     */
    protected void writeLength(IContext context, SqlBuilder sql, FunctionExpression function) throws InvalidQueryException {
        writeLengthName(sql);
        sql.append('(');
        writeExpression(context, sql, function.expressionIterator().next());
        sql.append(')');
    }

    protected void writeLengthName(SqlBuilder sql) {
        sql.append("LENGTH");
    }

    /**
     * Keeps every expression argument in order, comma-separated: COALESCE(a, b, c).
     */
    protected void writeCoalesce(IContext context, SqlBuilder sql, FunctionExpression function) throws InvalidQueryException {
        sql.append("COALESCE(");
        Iterator iterator = function.expressionIterator();
        boolean first = true;
        while(iterator.hasNext()) {
            if(first) {
                first = false;
            } else {
                sql.append(", ");
            }
            writeExpression(context, sql, (Expression) iterator.next());
        }
        sql.append(')');
    }

    /**
     * LEFT(text, n) is written as SUBSTRING(text FROM 1 FOR n) from the first two expression
     * arguments. Fewer than two throws NoSuchElementException.
     */
    protected void writeSubstring(IContext context, SqlBuilder sql, FunctionExpression function) throws InvalidQueryException {
        sql.append("SUBSTRING(");
        ListIterator iterator = function.expressionIterator();
        Expression text = (Expression) iterator.next();
        Expression length = (Expression) iterator.next();
        writeExpression(context, sql, text);
        sql.append(" FROM 1 FOR ");
        writeExpression(context, sql, length);
        sql.append(')');
    }

    /**
     * The first Expression argument is the value and the last of the rest is the precision; other
     * arguments are ignored. With only one expression, the precision stays null and
     * writeExpression throws InvalidQueryException.
     */
    protected void writeRound(IContext context, SqlBuilder sql, FunctionExpression function) throws InvalidQueryException {
        sql.append("ROUND(");
        Expression expr = null;
        Expression precisionExpr = null;
        int exprCount = 0;
        for (Object argument : function) {
            if (argument instanceof Expression) {
                if (exprCount++ == 0) {
                    expr = (Expression)argument;
                } else {
                    precisionExpr = (Expression)argument;
                }
            }
        }
        writeExpression(context, sql, expr);
        sql.append(", ");
        writeExpression(context, sql, precisionExpr);
        sql.append(')');
    }

    private void writeCast(IContext context, SqlBuilder sql, FunctionExpression function) throws InvalidQueryException {
        sql.append("CAST(");
        Expression expr = null;
        OqlDataType dt = null;
        // The last Expression and the last OqlDataType win when there are several; a missing
        // expression reaches writeExpressionBody and throws InvalidQueryException.
        for (Object argument : function) {
            if (argument instanceof Expression) {
                expr = (Expression)argument;
            } else if (argument instanceof OqlDataType){
                dt = (OqlDataType)argument;
            }
        }
        writeExpression(context, sql, expr);
        sql.append(" AS ");
        writeDataType(sql, dt);
        sql.append(')');
    }

    /**
     * Handles both CASE forms: with an operand it writes CASE x WHEN 1 THEN ..., and without one
     * each WHEN holds a condition. ELSE is optional. The result of append is cast back to
     * SqlBuilder so the write call can take it directly.
     */
    protected void writeCase(IContext context, SqlBuilder sql, CaseExpression caseExpr) throws InvalidQueryException {
        sql.append("CASE");

        if (caseExpr.getOperand() != null) {
            writeExpression(context, (SqlBuilder) sql.append(' '), caseExpr.getOperand());
        }

        for (CaseExpression.WhenClause w : caseExpr.getWhenClauses()) {
            writeExpression(context, (SqlBuilder) sql.append(" WHEN "), w.getWhen());
            writeExpression(context, (SqlBuilder) sql.append(" THEN "), w.getThen());
        }

        if (caseExpr.getElseExpression() != null) {
            writeExpression(context, (SqlBuilder) sql.append(" ELSE "), caseExpr.getElseExpression());
        }

        sql.append(" END");
    }

    /**
     * Each dialect writes its own SQL type name for the model's data type here.
     */
    protected abstract void writeDataType(SqlBuilder sql, OqlDataType dt);

    /**
     * Uses the last DatePart and the last Expression argument. With no DatePart, nothing at all is
     * written.
     */
    private void writeDatePart(IContext context, SqlBuilder sql, FunctionExpression function) throws InvalidQueryException {
        DatePart part = null;
        Expression expr = null;
        for (Object argument : function) {
            if (argument instanceof DatePart) {
                part = (DatePart)argument;
            } else if (argument instanceof Expression) {
                expr = (Expression)argument;
            }
        }
        if (part != null) {
            writeDatePartExpression(context, sql, part, expr);
        }
    }

    protected abstract void writeDatePartExpression(IContext context, SqlBuilder sql, DatePart part, Expression expr) throws InvalidQueryException ;

    /**
     * The first Expression argument becomes expr1 and the last later one becomes expr2; the
     * dialect arranges them in its own syntax. With no DatePart, nothing is written.
     */
    private void writeDateDiff(IContext context, SqlBuilder sql, FunctionExpression function) throws InvalidQueryException {
        DatePart part = null;
        Expression expr1 = null;
        Expression expr2 = null;
        for (Object argument : function) {
            if (argument instanceof DatePart) {
                part = (DatePart)argument;
            } else if (argument instanceof Expression) {
                if (expr1 == null) {
                    expr1 = (Expression)argument;
                } else {
                    expr2 = (Expression)argument;
                }
            }
        }
        if (part != null) {
            writeDateDiffExpression(context, sql, part, expr1, expr2);
        }

    }

    protected abstract void writeDateDiffExpression(IContext context, SqlBuilder sql, DatePart part, Expression expr1, Expression expr2) throws InvalidQueryException;

    /**
     * writeExpressionBody adds the parentheses; this method renders only the nested query body.
     */
    private void writeSubqueryExpression(IContext context, SqlBuilder sql, SubQuery expression) throws InvalidQueryException {
        renderQueryBody(context, sql, expression.getQuery());
    }


    /**
     * Writes raw text without registering a parameter, unlike writeStringLiteral.
     */
    protected void writeLiteralValue(SqlBuilder sql, Literal literal) {
        sql.append(literal.getText());
    }

    protected void writeComparisonOperator(SqlBuilder sql, ComparisonCondition.ComparisonOperator operator) {
        sql.append(operator);
    }

    /**
     * Items are split by writeColumnSeparator, so each goes on its own line; an empty list writes
     * nothing.
     */
    protected void writeLiteralList(SqlBuilder sql, ListValue<?> list) {
        boolean first = true;
        for (Literal literal : list) {
            if (first) {
                first = false;
            } else {
                writeColumnSeparator(sql);
            }
            writeLiteralValue(sql, literal);
        }
    }

    /**
     * Doubles each single quote, the SQL way to escape it inside a string, so O'Neil becomes
     * O''Neil. It does not add surrounding quotes.
     */
    public String escapeQuotes(String value) {
        return value.replaceAll("'","''");
    }

    protected void writeBooleanOperator(SqlBuilder sql, CompoundCondition.BooleanOperator operator) {
        // Spaces on both sides keep the operands from touching the keyword.
        sql.append(" " + operator.toString() + " ");
    }

    /**
     * Writes only the keyword, with the same contract as writeWhereClause; writeGroupByItems
     * writes the items.
     */
    protected void writeGroupBy(SqlBuilder sql, ExpressionList groupBy) {
        if (groupBy != null && groupBy.size() > 0) {
            sql.append(lineSeparator + " GROUP BY ");
        }
    }

    protected void writeGroupByItems(IContext context, SqlBuilder sql, ExpressionList groupBy) throws InvalidQueryException {
        if (groupBy != null) {
            boolean first = true;
            for (Expression item : groupBy) {
                if (first) {
                    first = false;
                } else {
                    writeColumnSeparator(sql);
                }
                writeGroupByItem(context, sql, item);
            }
        }
    }

    protected void writeGroupByItem(IContext context, SqlBuilder sql, Expression item) throws InvalidQueryException {
        writeExpression(context, sql, item);
    }

    /**
     * Writes only the keyword; writeOrderItems or a variant must follow with the items.
     */
    protected void writeOrderBy(SqlBuilder sql, OrderBy orderBy) {
        if (orderBy != null && orderBy.size() > 0) {
            sql.append(lineSeparator + " ORDER BY ");
        }
    }

    protected void writeOrderItems(IContext context, SqlBuilder sql, OrderBy orderBy) throws InvalidQueryException {
        writeOrderItemsWithDirection(context, sql, orderBy, false);
    }

    /**
     * An item with an alias sorts by its quoted alias, which names the select-list column; an item
     * without one is rendered in full. reversed flips every item's direction.
     */
    protected void writeOrderItemsWithDirection(IContext context, SqlBuilder sql, OrderBy orderBy, final boolean reversed) throws InvalidQueryException {
        writeOrderItemsUsing(context, sql, new ExpressionWriter() {
            @Override
            public void writeExpression(IContext context, SqlBuilder sql, Expression expression) throws InvalidQueryException {
                if (expression.getAlias() != null && !expression.getAlias().equals("")) {
                    writeIdentifier(sql, expression.getAlias());
                } else {
                    AbstractSqlRenderer.this.writeExpression(context, sql, expression);
                }
            }
        }, orderBy, reversed);
    }

    protected void writeOrderItemsUsing(IContext context, SqlBuilder sql, ExpressionWriter writer, OrderBy orderBy, boolean reversed) throws InvalidQueryException {
        if (orderBy != null) {
            boolean first = true;
            for (OrderItem item : orderBy) {
                if (first) {
                    first = false;
                } else {
                    writeColumnSeparator(sql);
                }
                writeOrderItem(context, sql, writer, item,reversed);
            }
        }
    }

    protected void writeOrderItem(IContext context, SqlBuilder sql, ExpressionWriter writer, OrderItem item, boolean reverse) throws InvalidQueryException {
        // The direction is ascending XOR reverse, so ASCENDING with reverse gives DESC and
        // DESCENDING with reverse gives ASC. Any direction other than ASCENDING counts as
        // descending.
        String sortDirection = (item.getDirection() == OrderItem.SortDirection.ASCENDING) != reverse ? "ASC" : "DESC";
        writer.writeExpression(context, sql, item.getExpression());
        sql.append(" " + sortDirection);
    }


    /**
     * "*" stays bare so SELECT * and "t".* work; every other name is wrapped in the quote
     * characters. Locale.ENGLISH fixes upper-casing regardless of the JVM default locale, where
     * some locales map letters such as i differently.
     */
    public void writeIdentifier(SqlBuilder sql, String identifier) {
        if ("*".equals(identifier)) {
            sql.append(identifier);
        } else {
            if (upperCaseNames()) {
                identifier = identifier.toUpperCase(Locale.ENGLISH);
            }
            sql.append(openQuote + identifier + closeQuote);
        }
    }

    /**
     * A null qualifier writes only the quoted name.
     */
    protected void writeQualifiedName(SqlBuilder sql, String qualifier, String name) {
        if (qualifier != null) {
            writeIdentifier(sql, qualifier);
            sql.append(".");
        }
        writeIdentifier(sql, name);
    }


    /////////////////////////////////////////////////////////////////////////////////////////
    // Common UPDATE rendering methods
    /////////////////////////////////////////////////////////////////////////////////////////

    protected void writeUpdateHead(SqlBuilder sql, ColumnSource table) {
        // Uses the table's plain name, not the full name used in FROM, and starts the SET keyword
        // on a new line.
        sql.append("UPDATE ");
        writeIdentifier(sql, table.getName());
        sql.append(lineSeparator + " SET ");
    }

    /**
     * Each assignment becomes "col" = value, one per line.
     */
    protected void writeSetClause(IContext context, SqlBuilder sql, Assignments assignments) throws InvalidQueryException {
        boolean first = true;
        for (Assignment assignment : assignments) {
            if (first) {
                first = false;
            } else {
                writeColumnSeparator(sql);
            }
            writeAssignment(context, sql, assignment);
        }
    }

    protected void writeAssignment(IContext context, SqlBuilder sql, Assignment assignment) throws InvalidQueryException {
        writeColumnRef(sql, assignment.getColumn());
        sql.append(" = ");
        writeExpression(context, sql, assignment.getValue());
    }

    /**
     * The order is fixed: head, SET list, WHERE keyword, then conditions. Without conditions the
     * statement has no WHERE.
     */
    private SqlBuilder buildUpdate(IContext context, UpdateQuery update) throws InvalidQueryException {
        SqlBuilder sql = new SqlBuilder();

        writeUpdateHead(sql, update.getTable());
        writeSetClause(context, sql, update.getAssignments());
        writeWhereClause(sql, update.getWhere());
        writeConjunction(context, sql, update.getWhere());
        return sql;
    }


    /////////////////////////////////////////////////////////////////////////////////////////
    //  Common INSERT rendering methods
    ////////////////////////////////////////////////////////////////////////////////////////

    protected void writeInsertHead(SqlBuilder sql, ColumnSource table) {
        // The trailing space lets the column list or DEFAULT VALUES follow directly.
        sql.append("INSERT INTO ");
        writeIdentifier(sql, table.getName());
        sql.append(" ");
    }

    /**
     * Uses the same iteration order as writeInsertValues, so the nth column matches the nth value.
     */
    protected void writeInsertColumns(SqlBuilder sql, Assignments assignments) {
        boolean first = true;
        for (Assignment assignment : assignments) {
            if (first) {
                first = false;
            } else {
                writeColumnSeparator(sql);
            }
            writeInsertColumn(sql, assignment);
        }
    }

    protected void writeInsertColumn(SqlBuilder sql, Assignment assignment) {
        writeColumnRef(sql, assignment.getColumn());
    }

    protected void writeInsertValues(IContext context, SqlBuilder sql, Assignments assignments) throws InvalidQueryException {
        boolean first = true;
        for (Assignment assignment : assignments) {
            if (first) {
                first = false;
            } else {
                writeColumnSeparator(sql);
            }
            writeInsertValue(context, sql, assignment);
        }
    }

    protected void writeInsertValue(IContext context, SqlBuilder sql, Assignment assignment) throws InvalidQueryException {
        writeExpression(context, sql, assignment.getValue());
    }

    /**
     * Produces one of three shapes. With no assignments it is INSERT INTO "t" DEFAULT VALUES. With
     * a source query, the column list is followed by that query on the next line, and the
     * assignment values are not written. Otherwise it is INSERT INTO "t" (cols) VALUES (vals).
     */
    private SqlBuilder buildInsert(IContext context, InsertStatement insert) throws InvalidQueryException {
        SqlBuilder sql = new SqlBuilder();

        writeInsertHead(sql, insert.getTable());
        if (insert.getAssignments() != null && insert.getAssignments().getCount() > 0) {
            sql.append('(');
            writeInsertColumns(sql, insert.getAssignments());
            sql.append(')');

            sql.append(lineSeparator);

            if (insert.getSource() != null) {
                renderQueryBody(context, sql, insert.getSource());
            } else {
                sql.append(" VALUES (");
                writeInsertValues(context, sql, insert.getAssignments());
                sql.append(")");
            }
        } else {
            sql.append("DEFAULT VALUES");
        }
        return sql;
    }

    protected void writeDeleteHead(SqlBuilder sql, ColumnSource table) {
        sql.append("DELETE FROM ");
        writeIdentifier(sql, table.getName());
        sql.append(" ");
    }

    /**
     * Writes DELETE FROM "t" with an optional WHERE; when there are no conditions, nothing
     * restricts the delete.
     */
    private SqlBuilder buildDelete(IContext context, DeleteStatement delete) throws InvalidQueryException {
        SqlBuilder sql = new SqlBuilder();

        writeDeleteHead(sql, delete.getTable());
        writeWhereClause(sql, delete.getWhere());
        writeConjunction(context, sql, delete.getWhere());
        return sql;
    }

    @Override
    public List<String> formatStatements(List<SqlCommand> commands) {
        // One string per command, in the same order.
        List<String> queries = new ArrayList<>();

        for (SqlCommand sqlCommand : commands) {
            queries.add(renderParameterized(sqlCommand));
        }
        return queries;
    }


    /**
     * Inlines parameters into the SQL text: each '?' in turn takes the next parameter, rendered by
     * renderValue. Surplus '?' stay as they are and surplus parameters are dropped. The result is
     * trimmed and ends with ';', so "SELECT 1 " becomes "SELECT 1;".
     */
    protected String renderParameterized(SqlCommand cmd) {
        String result;
        String sql = null;
        List parameters = cmd.getParameters();
        sql = cmd.getSql();
        if (parameters != null && parameters.size() != 0) {
            StringBuffer buf = new StringBuffer();

            // Replace each '?' placeholder with the rendered parameter value
            Matcher matcher = Pattern.compile("\\?").matcher(sql);
            Iterator itValues = parameters.iterator();
            while (matcher.find()) {
                String replacement;
                if (itValues.hasNext()) {
                    String val = renderValue(itValues.next());
                    // appendReplacement treats backslash and '$' as group syntax, so both are
                    // escaped to be inserted literally.
                    replacement = val.replace("\\", "\\\\").replace("$", "\\$");
                } else {
                    replacement = "?";
                }
                matcher.appendReplacement(buf, replacement);
            }
            matcher.appendTail(buf);

            result = buf.toString();
        } else {
            result = sql;
        }

        // Trimming before the check keeps trailing whitespace from hiding an existing ';'. A null
        // SQL string with no parameters is returned as null.
        if (result != null && !result.trim().endsWith(";")) {
            result = result.trim() + ";";
        }

        return result;
    }

    @Override
    public String renderValue(Object value) {
        String result;
        if (value instanceof String) {
            result = String.format("'%s'", ((String)value).replace("'","''"));
        } else if (value instanceof Date) {
            SqlBuilder sql = new SqlBuilder();
            writeDateLiteral(sql, new DateLiteral((Date)value));
            result = sql.toString();
        } else if (value instanceof Boolean) {
            SqlBuilder sql = new SqlBuilder();
            writeBooleanLiteral(sql, BooleanLiteral.of((boolean) value));
            result = sql.toString();
        } else {
            result = value.toString();
        }
        return result;
    }

    public final void setConcatOperator(String concatOperator) {
        this.concatOperator = concatOperator;
    }

    public final SqlNameMapper getNameMapper()
    {
        return nameMapper;
    }

}
