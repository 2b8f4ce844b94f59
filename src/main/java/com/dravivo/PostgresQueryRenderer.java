/*
 * Renders query expressions as PostgreSQL SQL on top of AbstractSqlRenderer and overrides only the
 * pieces where PostgreSQL differs. renderQueryPart drives a SELECT through renderSelectBody, then
 * ORDER BY, LIMIT and OFFSET, and the write overrides are called back by the base class as it
 * walks expressions. LIKE becomes case-insensitive ILIKE, and prefix patterns on string columns
 * become range tests. Date parts and date differences are built from EXTRACT and date_trunc in the
 * session time zone taken from the context.
 */
package com.dravivo;

import com.dravivo.AggregateExpression.AggregateType;
import com.dravivo.ComparisonCondition.ComparisonOperator;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * A class to generate a {@link com.dravivo.Query} to Postgres SQL string.
 */
public class PostgresQueryRenderer extends AbstractSqlRenderer {
  public PostgresQueryRenderer(SqlNameMapper aNameMapper) {
    // Identifiers are quoted with a double quote on both sides, and upperCaseNames below leaves
    // their case as given.
    super('"', '"', aNameMapper);
  }

  @Override
  protected boolean upperCaseNames() {
    return false;
  }

  @Override
  public void renderQueryPart(final IContext aContext, final SqlBuilder aBuilder, final QueryExpression aQuery) throws InvalidQueryException {
        /*
         * SELECT {DISTINCT} {select_list} {FROM {table_list}} {WHERE clause} {GROUP BY column_list} {ORDER BY {order_list}} {LIMIT {m} {OFFSET {r}}
         */

    renderSelectBody(aQuery, aBuilder, aContext);
    // ORDER BY comes first, then LIMIT, then OFFSET, and a limit or offset of 0 or less writes
    // nothing, so 0 means no limit.
    writeOrderBy(aBuilder, aQuery.getOrderBy());
    writeOrderItems(aContext, aBuilder, aQuery.getOrderBy());
    if (aQuery.getLimit() > 0) {
      aBuilder.append(" LIMIT " + aQuery.getLimit());
    }
    if (aQuery.getOffset() > 0) {
      aBuilder.append(" OFFSET " + aQuery.getOffset());
    }
  }

  /**
   * Renders body of select query.
   */
  private void renderSelectBody(final QueryExpression aQuery, final SqlBuilder aBuilder, final IContext aContext) throws InvalidQueryException {
    writeSelectKeyword(aBuilder, aQuery.isDistinct());
    writeColumnList(aContext, aBuilder, aQuery.getColumns(), true);

    // in PostgreSQL ORDER BY items are not necessary to include into column list
    // in case of DISTINCT there is a restriction: all ORDER BY items must be in column list
    if (aQuery.isDistinct() && aQuery.getOrderBy() != null && aQuery.getOrderBy().size() > 0) {
      OrderBy orderBy = aQuery.getOrderBy();
      if (orderBy != null && orderBy.size() > 0) {
        ExpressionList appendinExpressionList = null;

        ExpressionList columns = aQuery.getColumns();

        // For example, SELECT DISTINCT a ORDER BY b gets b appended as SELECT DISTINCT a, b, while
        // items already in the column list are not repeated.
        for (OrderItem oi : orderBy) {
          Expression expression = oi.getExpression();

          if (!columns.contains(expression)) {
            if (appendinExpressionList == null) {
              appendinExpressionList = new ExpressionList();
            }

            appendinExpressionList.add(expression);
          }
        }

        if (appendinExpressionList != null) {
          // One separator goes before the extra items, which are then written as a second column
          // list after the original one.
          writeColumnSeparator(aBuilder);
          writeColumnList(aContext, aBuilder, appendinExpressionList, true);
        }
      }
    }

    // WHERE and HAVING are each written as a keyword call followed by writeConjunction on the same
    // condition, so each pair must stay together and in this order.
    writeFromClause(aContext, aBuilder, aQuery.getFrom());
    writeJoins(aContext, aBuilder, aQuery.getJoins());
    writeWhereClause(aBuilder, aQuery.getWhere());
    writeConjunction(aContext, aBuilder, aQuery.getWhere());

    writeGroupBy(aBuilder, aQuery.getGroupBy());
    writeGroupByItems(aContext, aBuilder, aQuery.getGroupBy());

    writeHavingClause(aBuilder, aQuery.getHaving());
    writeConjunction(aContext, aBuilder, aQuery.getHaving());
  }

  @Override
  protected void writeComparisonOperator(SqlBuilder sql, ComparisonCondition.ComparisonOperator aOperator) {
    switch (aOperator) {
      case LIKE:
        // ILIKE makes every LIKE case-insensitive, and all other operators are written by the base
        // class.
        sql.append("ILIKE");
        break;

      default:
        super.writeComparisonOperator(sql, aOperator);
        break;
    }
  }

  /**
   * Boolean MIN/MAX aggregates are computed over the values cast to integer.
   */
  @Override
  protected void writeAggregate(final IContext aContext, final SqlBuilder aBuilder, final AggregateExpression aExpression) throws InvalidQueryException {
    if (PrimitiveType.Boolean.equals(aExpression.getExpression().getPrimitiveType())) {
      if (AggregateType.MIN.equals(aExpression.getType()) || AggregateType.MAX.equals(aExpression.getType())) {
        // The result has the form CAST(MAX(DISTINCT CAST(x AS int4)) AS bool), because PostgreSQL
        // has no MIN or MAX over bool, and DISTINCT appears only when the aggregate asks for it.
        aBuilder.append("CAST(");
        aBuilder.append(aExpression.getType().toString());
        aBuilder.append('(');
        if (aExpression.isDistinct()) {
          aBuilder.append("DISTINCT ");
        }
        aBuilder.append("CAST(");
        writeExpression(aContext, aBuilder, aExpression.getExpression());
        aBuilder.append(" AS ");
        writeDataType(aBuilder, OqlDataType.INTEGER);
        aBuilder.append(")) AS ");
        writeDataType(aBuilder, OqlDataType.BOOLEAN);
        aBuilder.append(')');
      } else {
        super.writeAggregate(aContext, aBuilder, aExpression);
      }
    } else {
      super.writeAggregate(aContext, aBuilder, aExpression);
    }
  }

  @Override
  protected void writeComparisonBody(final IContext aContext, final SqlBuilder aBuilder, final ComparisonCondition aCondition) throws InvalidQueryException {
    // column LIKE 'abc%' => LOWER(column) >= 'abc' and LOWER(column) < 'abd'
    if (ComparisonOperator.LIKE.equals(aCondition.getComparisonOperator()) && aCondition.getLeft() instanceof SelectColumn
        && PrimitiveType.String.equals(aCondition.getLeft().getPrimitiveType()) && aCondition.getRight() instanceof Literal
        && PrimitiveType.String.equals(aCondition.getRight().getPrimitiveType())) {

      // A Literal that is neither a StringLiteral nor an ObjectValue leaves value null and falls
      // through to the plain rendering.
      String value = null;

      if (aCondition.getRight() instanceof StringLiteral) {
        value = ((StringLiteral) aCondition.getRight()).getValue();
      } else if (aCondition.getRight() instanceof ObjectValue) {
        value = (String) ((ObjectValue) aCondition.getRight()).getValue();
      }

      // The pattern must be longer than one character, its first % must be its last character, and
      // it must hold no ?, so 'ab%' qualifies while '%ab', 'a%b%' and '%' do not.
      if (StringUtils.isNotBlank(value) && value.length() > 1 && value.indexOf('%') == value.length() - 1 && value.indexOf('?') == -1) {
        String low = value.toLowerCase(Locale.ENGLISH);
        low = low.substring(0, low.length() - 1);
        char ch = low.charAt(low.length() - 1);
        // Raising z or 9 by one char code would give { or :, which are outside letters and digits,
        // and a non-alphanumeric last char is not raised either, so 'ab9%' keeps the plain ILIKE.
        if (!Character.isLetterOrDigit(ch) || ch == 'z' || ch == '9') {
          super.writeComparisonBody(aContext, aBuilder, aCondition);
          return;
        }
        // For example, 'abc%' gives low 'abc' and high 'abd', which renders as LOWER(col) >= 'abc'
        // AND LOWER(col) < 'abd'. Both sides are lower-cased to match ILIKE's case-insensitivity.
        String high = low.substring(0, low.length() - 1) + (char) (ch + 1);
        FunctionExpression lower = new FunctionExpression("LOWER");
        lower.addExpression(aCondition.getLeft());
        CompoundCondition cc = new CompoundCondition();
        ComparisonCondition lowerBound = new ComparisonCondition(ComparisonOperator.GREATER_OR_EQUAL, lower,
            ObjectValue.ofValue(low));
        ComparisonCondition upperBound = new ComparisonCondition(ComparisonOperator.LESS, lower, ObjectValue.ofValue(high));
        cc.add(lowerBound);
        cc.add(upperBound);

        // NOT covers the whole parenthesised pair of bounds, not just the first one.
        if (aCondition.isNegated()) {
          aBuilder.append("NOT ");
        }
        aBuilder.append('(');
        writeConjunction(aContext, aBuilder, cc);
        aBuilder.append(')');
      } else {
        super.writeComparisonBody(aContext, aBuilder, aCondition);
      }
    } else {
      super.writeComparisonBody(aContext, aBuilder, aCondition);
    }
  }

  @Override
  protected boolean writeComparisonOperand(final IContext aContext, final SqlBuilder aBuilder, final ComparisonCondition aCondition) throws InvalidQueryException {
    // The base class writes the operand first. For LIKE on a column whose meta primitive is not a
    // string, ::text is appended so the pattern matches the column's text form, as with an integer
    // column and '12%'. A column with no meta primitive gets no cast, and the base class flag is
    // returned unchanged.
    boolean typeCasted = super.writeComparisonOperand(aContext, aBuilder, aCondition);

    if (ComparisonOperator.LIKE.equals(aCondition.getComparisonOperator()) && aCondition.getLeft() instanceof SelectColumn) {
      IMetaPrimitive primitive = ((SelectColumn) aCondition.getLeft()).getMetaPrimitive();
      if (primitive != null && PrimitiveType.String != primitive.getType()) {
        aBuilder.append("::text");
      }
    }
    return typeCasted;
  }

  @Override
  public void renderQueryTail(final IContext aContext, final SqlBuilder aBuilder, final QueryExpression aQuery) throws InvalidQueryException {
    // Unlike renderQueryPart, the tail writes OFFSET before LIMIT, and PostgreSQL accepts the two
    // clauses in either order.
    writeOrderBy(aBuilder, aQuery.getOrderBy());
    writeOrderItems(aContext, aBuilder, aQuery.getOrderBy());
    if (aQuery.getOffset() > 0) {
      aBuilder.append(" OFFSET " + aQuery.getOffset());
    }
    if (aQuery.getLimit() > 0) {
      aBuilder.append(" LIMIT " + aQuery.getLimit());
    }
  }

  @Override
  public void renderUnionPart(final IContext aContext, final SqlBuilder aBuilder, final QueryExpression aQuery) throws InvalidQueryException {
    // Each part is parenthesised so that its own ORDER BY, LIMIT and OFFSET stay with that part
    // instead of applying to the whole union.
    aBuilder.append('(');
    renderQueryPart(aContext, aBuilder, aQuery);
    aBuilder.append(')');
  }

  @Override
  protected void writeFunction(final IContext aContext, final SqlBuilder aBuilder, final FunctionExpression aExpression) throws InvalidQueryException {
    // replace nextvalue function with nextval
    if ("nextvalue".equals(aExpression.getFunctionName())) {
      // The rename is made on the expression object itself, so it stays nextval for any later
      // rendering of that object.
      aExpression.setName("nextval");
    }

    super.writeFunction(aContext, aBuilder, aExpression);
  }

  @Override
  protected void writeRound(final IContext aContext, final SqlBuilder aBuilder, final FunctionExpression aExpression) throws InvalidQueryException {
    aBuilder.append("ROUND(");
    Expression value = null;
    Expression precise = null;

    // The first Expression child becomes the value and any later one the precision, with the last
    // winning if there are more, and children that are not Expression are skipped.
    int argument = 0;
    for (Object o : aExpression) {
      if (o instanceof Expression) {
        if (argument++ == 0) {
          value = (Expression) o;
        } else {
          precise = (Expression) o;
        }
      }
    }

    writeExpression(aContext, aBuilder, value);
    // PostgreSQL's two-argument round takes numeric, so the value is cast before the precision is
    // written.
    aBuilder.append("::numeric, ");
    writeExpression(aContext, aBuilder, precise);
    aBuilder.append(')');
  }

  @Override
  protected void writeDatePartExpression(final IContext aContext, final SqlBuilder aBuilder, final DatePart aDatePart, final Expression anExpression) throws InvalidQueryException {
    // Every part is wrapped as (...)::integer, so fractional EXTRACT results come out as integers.
    aBuilder.append('(');

    switch (aDatePart) {
      case YEAR:
        renderExtractPart(aBuilder, "YEAR", anExpression, aContext);
        break;
      case QUARTER:
        renderExtractPart(aBuilder, "QUARTER", anExpression, aContext);
        break;
      case MONTH:
        renderExtractPart(aBuilder, "MONTH", anExpression, aContext);
        break;
      case DAYOFYEAR:
        renderExtractPart(aBuilder, "DOY", anExpression, aContext);
        break;
      case DAY:
        renderExtractPart(aBuilder, "DAY", anExpression, aContext);
        break;
      case WEEK:
        renderExtractPart(aBuilder, "WEEK", anExpression, aContext);
        break;
      // DOW counts Sunday as 0, so adding 1 gives 1 for Sunday through 7 for Saturday.
      case WEEKDAY:
        renderExtractPart(aBuilder, "DOW", anExpression, aContext);
        aBuilder.append(" + 1");
        break;
      case HOUR:
        renderExtractPart(aBuilder, "HOUR", anExpression, aContext);
        break;
      case MINUTE:
        renderExtractPart(aBuilder, "MINUTE", anExpression, aContext);
        break;
      case SECOND:
        // EXTRACT SECOND includes the fraction, which floor removes, so 12.345 becomes 12.
        aBuilder.append("floor(");
        renderExtractPart(aBuilder, "SECOND", anExpression, aContext);
        aBuilder.append(')');
        break;
      case MILLISECOND:
        // MILLISECONDS counts the whole seconds too, so subtracting floor(SECOND) * 1000 leaves
        // only the part below one second: 12345 - 12000 = 345.
        renderExtractPart(aBuilder, "MILLISECONDS", anExpression, aContext);
        aBuilder.append(" - (");
        aBuilder.append("floor(");
        renderExtractPart(aBuilder, "SECOND", anExpression, aContext);
        aBuilder.append(')');
        aBuilder.append(" * 1000)");
        break;
    }

    aBuilder.append(")::integer");
  }

  private void renderExtractPart(final SqlBuilder aBuilder, final String aPart, final Expression anExpression, final IContext aContext) throws InvalidQueryException {
    String timeZone = TimeZoneUtil.getSessionTimeZone(aContext).getID();

    aBuilder.append("EXTRACT(");
    aBuilder.append(aPart);
    aBuilder.append(" FROM ");
    writeExpression(aContext, aBuilder, anExpression);

    // Columns are written as they are, and any other expression is cast to timestamp so that the
    // time-zone conversion has a timestamp to work on.
    if (!(anExpression instanceof SelectColumn)) {
      aBuilder.append("::timestamp");
    }

    // The stored value is read as UTC and converted to the session time zone before the field is
    // extracted, so parts follow the session's local clock.
    aBuilder.append(" AT TIME ZONE 'UTC' AT TIME ZONE '" + timeZone + "'");

    aBuilder.append(')');
  }

  @Override
  protected void writeDateDiffExpression(final IContext aContext, final SqlBuilder aBuilder, final DatePart aDatePart, final Expression aStartDate, final Expression anEndDate) throws InvalidQueryException {
    // Each case writes a coarser difference, and unless writePartFormula is cleared, the
    // difference of the part itself is added, so the result counts unit boundaries crossed rather
    // than whole elapsed units.
    boolean writePartFormula = true;

    aBuilder.append('(');

    switch (aDatePart) {
      // Quarters and months recurse for the year difference, so from month 11 of one year to month
      // 2 of the next, MONTH gives (1) * 12 + (2 - 11) = 3.
      case QUARTER:
        aBuilder.append('(');
        writeDateDiffExpression(aContext, aBuilder, DatePart.YEAR, aStartDate, anEndDate);
        aBuilder.append(')');
        aBuilder.append(" * 4");
        aBuilder.append(" + ");
        break;
      case MONTH:
        aBuilder.append('(');
        writeDateDiffExpression(aContext, aBuilder, DatePart.YEAR, aStartDate, anEndDate);
        aBuilder.append(')');
        aBuilder.append(" * 12");
        aBuilder.append(" + ");
        break;
      // DAYOFYEAR, DAY and WEEKDAY render the same day count: the seconds between the month starts
      // divided by 86400, plus the change in day of month. From day 30 of a 31-day month to day 2
      // of the next, that gives 31 + 2 - 30 = 3.
      case DAYOFYEAR:
        renderEpochDiff(aBuilder, DatePart.MONTH, aStartDate, anEndDate, aContext);
        aBuilder.append(" / (3600 * 24)");
        aBuilder.append(" + ");
        writeDatePartExpression(aContext, aBuilder, DatePart.DAY, anEndDate);
        aBuilder.append(" - ");
        writeDatePartExpression(aContext, aBuilder, DatePart.DAY, aStartDate);
        writePartFormula = false;
        break;
      case DAY:
        renderEpochDiff(aBuilder, DatePart.MONTH, aStartDate, anEndDate, aContext);
        aBuilder.append(" / (3600 * 24)");
        aBuilder.append(" + ");
        writeDatePartExpression(aContext, aBuilder, DatePart.DAY, anEndDate);
        aBuilder.append(" - ");
        writeDatePartExpression(aContext, aBuilder, DatePart.DAY, aStartDate);
        writePartFormula = false;
        break;
      case WEEKDAY:
        renderEpochDiff(aBuilder, DatePart.MONTH, aStartDate, anEndDate, aContext);
        aBuilder.append(" / (3600 * 24)");
        aBuilder.append(" + ");
        writeDatePartExpression(aContext, aBuilder, DatePart.DAY, anEndDate);
        aBuilder.append(" - ");
        writeDatePartExpression(aContext, aBuilder, DatePart.DAY, aStartDate);
        writePartFormula = false;
        break;
      case WEEK:
        // WEEK divides the seconds between the year starts by one week and adds the change in week
        // number.
        renderEpochDiff(aBuilder, DatePart.YEAR, aStartDate, anEndDate, aContext);
        aBuilder.append(" / (3600 * 24 * 7)");
        aBuilder.append(" + ");
        break;
      case HOUR:
        renderEpochDiff(aBuilder, DatePart.DAY, aStartDate, anEndDate, aContext);
        aBuilder.append(" / 3600");
        aBuilder.append(" + ");
        break;
      case MINUTE:
        // MINUTE from 10:59:59 to 11:00:01 gives 3600 / 60 + (0 - 59) = 1, one minute boundary
        // crossed.
        renderEpochDiff(aBuilder, DatePart.HOUR, aStartDate, anEndDate, aContext);
        aBuilder.append(" / 60");
        aBuilder.append(" + ");
        break;
      case SECOND:
        renderEpochDiff(aBuilder, DatePart.MINUTE, aStartDate, anEndDate, aContext);
        aBuilder.append(" + ");
        break;
      case MILLISECOND:
        // MILLISECOND recurses for the second difference, scales it by 1000 and adds the change in
        // the millisecond part.
        aBuilder.append('(');
        writeDateDiffExpression(aContext, aBuilder, DatePart.SECOND, aStartDate, anEndDate);
        aBuilder.append(')');
        aBuilder.append(" * 1000");
        aBuilder.append(" + ");
        break;
    }

    // YEAR has no case above, so its result is only this year-part difference.
    if (writePartFormula) {
      writeDatePartExpression(aContext, aBuilder, aDatePart, anEndDate);
      aBuilder.append(" - ");
      writeDatePartExpression(aContext, aBuilder, aDatePart, aStartDate);
    }

    aBuilder.append(")::integer");
  }

  private void renderEpochDiff(final SqlBuilder aBuilder, final DatePart aDatePart, final Expression aStartDate, final Expression anEndDate, final IContext aContext) throws InvalidQueryException {
    String datePart;

    // Only these six units are truncated, and the other parts reach the exception, which
    // writeDateDiffExpression never triggers because it passes only MONTH, YEAR, DAY, HOUR and
    // MINUTE.
    switch (aDatePart) {
      case YEAR:
        datePart = "year";
        break;
      case MONTH:
        datePart = "month";
        break;
      case DAY:
        datePart = "day";
        break;
      case HOUR:
        datePart = "hour";
        break;
      case MINUTE:
        datePart = "minute";
        break;
      case SECOND:
        datePart = "second";
        break;
      default:
        throw new ConnectionBusRuntimeException("Incorrect epoch interval type: " + aDatePart);
    }

    aBuilder.append("EXTRACT(");
    aBuilder.append("epoch");
    aBuilder.append(" FROM ");

    String timeZone = TimeZoneUtil.getSessionTimeZone(aContext).getID();

    // Both values are moved from UTC to the session zone before date_trunc, so truncation happens
    // at local boundaries, and subtracting gives an interval whose epoch is its length in seconds.
    aBuilder.append("date_trunc('").append(datePart).append("', ");
    writeExpression(aContext, aBuilder, anEndDate);
    aBuilder.append(" AT TIME ZONE 'UTC' AT TIME ZONE '" + timeZone + "'");
    aBuilder.append(')');

    aBuilder.append(" - ");

    aBuilder.append("date_trunc('").append(datePart).append("', ");
    writeExpression(aContext, aBuilder, aStartDate);
    aBuilder.append(" AT TIME ZONE 'UTC' AT TIME ZONE '" + timeZone + "'");
    aBuilder.append(')');

    aBuilder.append(')');
  }

  @Override
  protected void writeDataType(final SqlBuilder aBuilder, final OqlDataType aDataType) {
    // An OqlDataType value with no case here appends nothing.
    switch (aDataType) {
      case BOOLEAN:
        aBuilder.append("bool");
        break;
      case DATETIME:
        aBuilder.append("timestamp");
        break;
      case FLOAT:
        aBuilder.append("float8");
        break;
      case INTEGER:
        aBuilder.append("int4");
        break;
      case LONG:
        aBuilder.append("int8");
        break;
      case STRING:
        aBuilder.append("varchar");
        break;
    }
  }

  @Override
  protected void writeBooleanLiteral(final SqlBuilder aBuilder, final BooleanLiteral aLiteral) {
    // PostgreSQL has a native bool type, so the keywords TRUE and FALSE are written rather than 1
    // or 0.
    aBuilder.append(aLiteral.getValue() ? "TRUE" : "FALSE");
  }
}
