/*
 * Turns parsed query trees for select, update, insert and delete into SQL text, collected in a
 * ParameterizedSql buffer along with the values bound to it. Each public render entry point
 * creates one buffer and passes it down a recursive descent: statements call clause renderers,
 * clause renderers call term renderers, and every expression ends in renderColumnExpression, which
 * dispatches on the node's runtime type. Subclasses provide the dialect-specific parts, namely the
 * SELECT body, ORDER BY, union members, data type names and date functions, and can override any
 * protected step. toStrings and formatValue go the other way, putting literal values back in place
 * of the placeholders to give runnable text.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.DatePartType;
import com.dravivo.connectionbus.retrieve.query.oql.DeleteQuery;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.InsertQuery;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.Location;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerms;
import com.dravivo.connectionbus.retrieve.query.oql.Value;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueDate;
import com.dravivo.connectionbus.retrieve.query.oql.ValueIdentifier;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.ValueSequence;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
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

/**
 * Subclasses pick the identifier quote characters and can swap the concatenation operator. Every
 * render call uses its own buffer, so the only state that lasts between calls is configuration.
 */
public abstract class BaseSqlRenderer
  implements OqlQueryRenderer
{
  /**
   * Held only so getSettings can return it. Nothing in this class reads it.
   */
  private NameGenerator settings;
  protected char quoteStart;
  protected char quoteEnd;
  /**
   * Uses the platform line separator, so the same query renders with different line breaks on
   * different operating systems.
   */
  protected final String lineSeparator = SystemUtils.LINE_SEPARATOR;
  /**
   * Used in place of a group member's own operator when text values are being added. Dialects that
   * join strings another way can replace it through setConcatOperator.
   */
  private String concatOperator = "||";

  public BaseSqlRenderer(char quoteStart, char quoteEnd, NameGenerator settings) {
    this.quoteStart = quoteStart;
    this.quoteEnd = quoteEnd;
    this.settings = settings;
  }

  @Override
  public ParameterizedSql render(IContext context, SelectQuery selectQuery) throws InvalidQueryException {
    ParameterizedSql sql = new ParameterizedSql();
    renderQuery(context, sql, selectQuery);
    return sql;
  }

  /**
   * For a union, the members are rendered one after another with UNION between them. The ALL flag
   * comes from the later member of each pair, so the first member's flag is never read. The
   * union's ORDER BY is rendered once, after the last member, so it applies to the combined
   * result. A query that is not a union goes straight to the dialect's renderSelect.
   */
  protected void renderQuery(IContext context, ParameterizedSql sql, SelectQuery selectQuery) throws InvalidQueryException {
    if (selectQuery.isUnion()) {
      boolean first = true;
      for (SelectQuery member : selectQuery.getSelectQueries()) {
        if (first) {
          first = false;
        } else {
          sql.append(this.lineSeparator).append("UNION");
          if (member.isUnionAll()) sql.append(" ALL");
          sql.append(this.lineSeparator);
        }
        renderUnionMember(context, sql, member);
      }
      renderOrderBy(context, sql, selectQuery);
    } else {
      renderSelect(context, sql, selectQuery);
    }
  }

  public abstract void renderSelect(IContext context, ParameterizedSql sql, SelectQuery selectQuery) throws InvalidQueryException;

  public abstract void renderOrderBy(IContext context, ParameterizedSql sql, SelectQuery selectQuery) throws InvalidQueryException;

  public abstract void renderUnionMember(IContext context, ParameterizedSql sql, SelectQuery selectQuery) throws InvalidQueryException;

  protected boolean isUpperCaseIdentifiers() {
    return false;
  }

  /**
   * This overload does not declare InvalidQueryException. A query the renderer rejects therefore
   * reaches the caller wrapped in ConnectionBusRuntimeException, not as the checked exception the
   * other overloads throw.
   */
  @Override
  public ParameterizedSql render(IContext context, UpdateQuery updateQuery)
  {
    try
    {
      return buildUpdateStatement(context, updateQuery);
    } catch (InvalidQueryException e) {
      throw new ConnectionBusRuntimeException(e);
    }
  }

  @Override
  public ParameterizedSql render(IContext context, InsertQuery insertQuery) throws InvalidQueryException {
    return buildInsertStatement(context, insertQuery);
  }

  @Override
  public ParameterizedSql render(IContext context, DeleteQuery deleteQuery) throws InvalidQueryException {
    return buildDeleteStatement(context, deleteQuery);
  }

  /**
   * Builds the alias used for sort columns by adding a fixed prefix, so "price" becomes
   * "sort_price".
   */
  String sortAlias(String name)
  {
    return "sort_" + name;
  }

  protected void appendSelectKeyword(ParameterizedSql sql, boolean distinct) {
    sql.append("SELECT ");
    if (distinct)
      sql.append("DISTINCT ");
  }

  protected void renderColumns(IContext context, ParameterizedSql sql, SelectColumns selectColumns) throws InvalidQueryException {
    renderColumns(context, sql, selectColumns, false);
  }

  /**
   * Columns are separated with a comma and a line break. A null or empty column list writes
   * nothing at all, so the caller must make sure the SELECT still has something to list.
   */
  protected void renderColumns(IContext context, ParameterizedSql sql, SelectColumns selectColumns, boolean isSubQuery) throws InvalidQueryException {
    if ((selectColumns != null) && (selectColumns.size() > 0)) {
      renderColumn(context, sql, selectColumns.get(0), isSubQuery);
      for (int i = 1; i < selectColumns.size(); i++) {
        appendSeparator(sql);
        renderColumn(context, sql, selectColumns.get(i), isSubQuery);
      }
    }
  }

  protected void renderColumn(IContext context, ParameterizedSql sql, SelectColumn column) throws InvalidQueryException
  {
    renderColumn(context, sql, column, false);
  }

  /**
   * The alias is written after a space and quoted like any identifier. The asAlias flag only
   * decides whether the AS keyword is written, and renderColumns passes its isSubQuery argument
   * here. Null and empty aliases are both skipped.
   */
  protected void renderColumn(IContext context, ParameterizedSql sql, SelectColumn column, boolean asAlias) throws InvalidQueryException
  {
    renderColumnWithSign(context, sql, column);
    if ((column.getAlias() != null) && (!column.getAlias().equals(""))) {
      sql.append(" ");
      if (asAlias) {
        sql.append("AS ");
      }
      appendIdentifier(sql, column.getAlias());
    }
  }

  protected void appendSeparator(ParameterizedSql sql)
  {
    sql.append(", " + this.lineSeparator);
  }

  protected void appendFrom(ParameterizedSql sql) {
    sql.append(this.lineSeparator + " FROM ");
  }

  /**
   * A null clause writes nothing, not even the FROM keyword. Otherwise the elements are joined
   * with commas, giving an implicit cross join that a WHERE clause must then filter.
   */
  protected void renderFromClause(IContext context, ParameterizedSql sql, FromClause fromClause) throws InvalidQueryException {
    if (fromClause != null) {
      appendFrom(sql);

      boolean first = true;
      for (FromClauseElement fromElement : fromClause.getElements()) {
        if (first)
          first = false;
        else {
          sql.append(", ");
        }
        renderFromElement(context, sql, fromElement);
      }
    }
  }
  /**
   * Each join goes on its own line, led by the text of its operator. The ON condition is written
   * only when the element has a where clause, so an element without one renders as a bare join
   * with no condition.
   */
  protected void renderJoinClause(IContext context, ParameterizedSql sql, JoinClause joinClause) throws InvalidQueryException {
    if (joinClause != null) {
      for (JoinClauseElement joinElement : joinClause.getElements()) {
        sql.append(this.lineSeparator + " " + joinElement.getOperator().toString() + " ");
        renderFromElement(context, sql, joinElement.getFromLocation());
        if (joinElement.getWhereClause() == null) {
          continue;
        }
        sql.append(" ON ");
        renderWhereClause(context, sql, joinElement.getWhereClause());
      }
    }
  }

  /**
   * Only table locations and subqueries are allowed as sources. A subquery is rendered in full
   * inside parentheses. In both cases a non-empty alias is added after a space without AS, and
   * anything else, including null, is rejected with InvalidQueryException.
   */
  protected void renderFromElement(IContext context, ParameterizedSql sql, FromClauseElement fromElement)
    throws InvalidQueryException
  {
    String alias;
    if ((fromElement instanceof Location)) {
      Location location = (Location)fromElement;
      appendIdentifier(sql, location.getName());
      alias = location.getAlias();
    } else if ((fromElement instanceof SubQuery)) {
      SubQuery subQuery = (SubQuery)fromElement;
      sql.append('(');
      renderQuery(context, sql, subQuery.getQuery());
      sql.append(')');
      alias = subQuery.getAlias();
    } else {
      throw new InvalidQueryException("Unknown from expression type: " + (fromElement == null ? "null" : fromElement.getClass().toString()));
    }

    if ((alias != null) && (!alias.equals(""))) {
      sql.append(" ");
      appendIdentifier(sql, alias);
    }
  }

  /**
   * Unlike appendQualifiedName, the alias is written as it is, with no quoting and no
   * upper-casing.
   */
  protected void appendQualifier(ParameterizedSql sql, String alias)
  {
    sql.append(alias + ".");
  }

  /**
   * Writes the keyword only when the clause has at least one item, which is also exactly when
   * renderWhereClause produces output. Callers must always call the two together so the keyword
   * never appears without a condition after it.
   */
  protected void appendWhere(ParameterizedSql sql, WhereClause whereClause) {
    if ((whereClause != null) && (whereClause.getItems() != null) && (whereClause.getItems().size() > 0))
      sql.append(this.lineSeparator + " WHERE ");
  }

  protected void appendHaving(ParameterizedSql sql, WhereClause whereClause)
  {
    if ((whereClause != null) && (whereClause.getItems() != null) && (whereClause.getItems().size() > 0))
      sql.append(this.lineSeparator + " HAVING ");
  }

  /**
   * Any item that is not a WhereClause is cast to WhereTerm without a check.
   */
  private void renderWhereItem(IContext context, ParameterizedSql sql, WhereClauseItem whereItem)
    throws InvalidQueryException
  {
    if ((whereItem instanceof WhereClause)) {
      renderWhereClause(context, sql, (WhereClause)whereItem);
    } else {
      renderWhereTerm(context, sql, (WhereTerm)whereItem);
    }
  }

  /**
   * Items are joined with the clause's own operator. A nested clause is always wrapped in
   * parentheses, so it keeps its grouping inside the parent. A denied clause gets NOT, and it gets
   * an outer pair of parentheses only when it has more than one item. For example, a denied AND
   * clause holding a and b renders as NOT (a AND b), while a denied clause holding only a renders
   * as NOT a.
   */
  protected void renderWhereClause(IContext context, ParameterizedSql sql, WhereClause whereClause) throws InvalidQueryException {
    if (whereClause != null) {
      List<WhereClauseItem> items = whereClause.getItems();
      if ((items != null) && (items.size() > 0)) {
        if (whereClause.mustDeny()) {
          sql.append("NOT ");
          if (items.size() > 1) {
            sql.append('(');
          }
        }

        boolean first = true;
        for (WhereClauseItem whereItem : items) {
          if (!first)
            appendClauseOperator(sql, whereClause.getWhereClauseOperatorType());
          else {
            first = false;
          }
          if ((whereItem instanceof WhereClause)) {
            sql.append('(');
            renderWhereClause(context, sql, (WhereClause)whereItem);
            sql.append(')');
          }
          else if ((whereItem instanceof WhereTerm)) {
            renderWhereTerm(context, sql, (WhereTerm)whereItem);
          }
        }
        if ((whereClause.mustDeny()) && (items.size() > 1))
          sql.append(')');
      }
    }
  }

  /**
   * Returns whether a left side was written, so renderTerm knows whether the operator needs a
   * space before it.
   */
  protected boolean renderLeftElement(IContext context, ParameterizedSql sql, WhereTerm whereTerm)
    throws InvalidQueryException
  {
    boolean isLeftElement = false;
    if (whereTerm.getLeftElementField() != null) {
      renderColumnWithSign(context, sql, whereTerm.getLeftElementField());
      isLeftElement = true;
    }

    return isLeftElement;
  }

  /**
   * A value on the right that carries SUBTRACTION gets its sign first. For BETWEEN the value must
   * be a ValueSequence, and only its first two entries are used, giving "low AND high". Any other
   * kind of value makes BETWEEN throw an unchecked exception. When there is no right side at all,
   * the boolean true literal is written in its place.
   */
  protected void renderRightElement(IContext context, ParameterizedSql sql, WhereTerm whereTerm) throws InvalidQueryException
  {
    if (whereTerm.getRightElementField() != null) {
      SelectColumn rightElement = whereTerm.getRightElementField();
      if ((rightElement instanceof Value)) {
        if (SelectColumn.OperatorType.SUBTRACTION.equals(rightElement.getOperatorType())) {
          sql.append(rightElement.getOperatorType());
        }
        if (WhereTerm.WhereTermOperatorType.BETWEEN.equals(whereTerm.getWhereTermOperatorType())) {
          if ((rightElement instanceof ValueSequence)) {
            List<Value> values = ((ValueSequence)rightElement).getValues();
            appendValue(sql, (Value)values.get(0));
            sql.append(" AND ");
            appendValue(sql, (Value)values.get(1));
          } else {
            throw new ConnectionBusRuntimeException("Unknown count of parameters for operator BETWEEN: " + whereTerm);
          }
        }
        else appendValue(sql, (Value)rightElement);
      }
      else renderColumnWithSign(context, sql, rightElement);
    }
    else {
      appendBoolean(sql, ValueBoolean.getInstanceTrue());
    }
  }
  /**
   * A term goes through the null-aware path first, and it is rendered plainly only when that path
   * declines it.
   */
  protected void renderWhereTerm(IContext context, ParameterizedSql sql, WhereTerm whereTerm) throws InvalidQueryException {
    if (!renderNullableComparison(context, sql, whereTerm))
      renderTerm(context, sql, whereTerm);
  }

  /**
   * Makes inequality also match rows where the column is null. It applies only when the term
   * compares a location with a non-null value, on either side, and means "not equal", written
   * either as NOT_EQUAL without deny or as EQUAL with deny. For x <> 5 the output is (x <> 5 OR x
   * IS NULL). For a denied x = 5 it is (NOT x = 5 OR x IS NULL). The IS NULL term is always built
   * against the location, even when the value was on the left.
   */
  private boolean renderNullableComparison(IContext context, ParameterizedSql sql, WhereTerm whereTerm) throws InvalidQueryException
  {
    boolean isNullable = false;

    boolean deny = whereTerm.mustDeny();

    WhereTerm.WhereTermOperatorType operatorType = whereTerm.getWhereTermOperatorType();
    if (((WhereTerm.WhereTermOperatorType.NOT_EQUAL
      .equals(operatorType)) && (!deny)) || 
      ((WhereTerm.WhereTermOperatorType.EQUAL
      .equals(operatorType)) && (deny))) {
      SelectorLocation leftLocation = null;
      Value rightValue = null;

      if ((whereTerm.getLeftElementField() instanceof SelectorLocation)) {
        if (!(whereTerm.getRightElementField() instanceof Value))
          return false;
        leftLocation = (SelectorLocation)whereTerm.getLeftElementField();
        rightValue = (Value)whereTerm.getRightElementField();
      } else {
        if (!(whereTerm.getRightElementField() instanceof SelectorLocation))
          return false;
        if (!(whereTerm.getLeftElementField() instanceof Value)) {
          return false;
        }
        leftLocation = (SelectorLocation)whereTerm.getRightElementField();
        rightValue = (Value)whereTerm.getLeftElementField();
      }

      if ((rightValue instanceof ValueNull)) {
        return false;
      }

      isNullable = true;
      sql.append('(');
      renderTerm(context, sql, whereTerm);
      appendClauseOperator(sql, WhereClause.WhereClauseOperatorType.OR);
      renderTerm(context, sql, new WhereTerm(WhereTerm.WhereTermOperatorType.IS, leftLocation, ValueNull.getInstance()));
      sql.append(')');
    }

    return isNullable;
  }

  /**
   * Comparisons with null are rewritten into IS: EQUAL null becomes IS NULL, and NOT_EQUAL null
   * becomes NOT ... IS NULL because deny is flipped. When null is on the left and something else
   * is on the right, the term itself is changed in place so that null moves to the right. Callers
   * that keep the term will therefore see its sides swapped after rendering.
   */
  protected void renderTerm(IContext context, ParameterizedSql sql, WhereTerm whereTerm)
    throws InvalidQueryException
  {
    boolean isLeftElement = true;

    boolean deny = whereTerm.mustDeny();

    WhereTerm.WhereTermOperatorType operatorType = whereTerm.getWhereTermOperatorType();
    boolean rightIsNull = (whereTerm.getRightElementField() instanceof ValueNull);
    if ((!rightIsNull) && ((whereTerm.getLeftElementField() instanceof ValueNull))) {
      whereTerm.setLeftElementField(whereTerm.getRightElementField());
      whereTerm.setRightElementField(ValueNull.getInstance());
      rightIsNull = true;
    }

    if (rightIsNull) {
      if (WhereTerm.WhereTermOperatorType.EQUAL.equals(operatorType)) {
        operatorType = WhereTerm.WhereTermOperatorType.IS;
      } else if (WhereTerm.WhereTermOperatorType.NOT_EQUAL.equals(operatorType)) {
        operatorType = WhereTerm.WhereTermOperatorType.IS;
        deny = !deny;
      }

    }

    if (deny) {
      sql.append("NOT ");
    }

    isLeftElement = renderLeftElement(context, sql, whereTerm);
    if (operatorType != null) {
      if (isLeftElement) {
        sql.append(" ");
      }
      appendOperator(sql, operatorType);
      sql.append(" ");
    }

    renderRightElement(context, sql, whereTerm);
  }

  /**
   * Only SUBTRACTION is written as a prefix sign. Any other operator on a column is ignored here
   * and counts only between members of a group.
   */
  protected void renderColumnWithSign(IContext context, ParameterizedSql sql, SelectColumn column) throws InvalidQueryException
  {
    if ((column != null) && (SelectColumn.OperatorType.SUBTRACTION.equals(column.getOperatorType()))) {
      sql.append(column.getOperatorType());
    }
    renderColumnExpression(context, sql, column);
  }

  /**
   * The branches are checked in order, so a type that matches more than one of them takes the
   * first match. Subqueries are always wrapped in parentheses. A null column, or one of an
   * unlisted type, raises InvalidQueryException.
   */
  protected void renderColumnExpression(IContext context, ParameterizedSql sql, SelectColumn column) throws InvalidQueryException
  {
    if ((column instanceof SelectorLocation)) {
      appendLocation(sql, (SelectorLocation)column);
    } else if ((column instanceof AggregateExpr)) {
      renderAggregate(context, sql, (AggregateExpr)column);
    } else if ((column instanceof Value)) {
      appendValue(sql, (Value)column);
    } else if ((column instanceof SelectColumnGroup)) {
      renderColumnGroup(context, sql, (SelectColumnGroup)column);
    } else if ((column instanceof ExtendedFunction)) {
      renderFunction(context, sql, (ExtendedFunction)column);
    } else if ((column instanceof CaseExpr)) {
      renderCase(context, sql, (CaseExpr)column);
    } else if ((column instanceof WhereClauseItem)) {
      renderWhereItem(context, sql, (WhereClauseItem)column);
    } else if ((column instanceof SubQuery)) {
      sql.append('(');
      renderSubQuery(context, sql, (SubQuery)column);
      sql.append(')');
    } else {
      if (column == null)
        throw new InvalidQueryException("Unknown null expression.");
      throw new InvalidQueryException("Unknown expression type: " + column.getClass().toString());
    }
  }

  /**
   * A one-part location becomes a single quoted identifier and a two-part one becomes
   * qualifier.name. Locations of any other length write nothing.
   */
  protected void appendLocation(ParameterizedSql sql, SelectorLocation location) {
    switch (location.size())
    {
    case 1:
      appendIdentifier(sql, location.get(0));
      break;
    case 2:
      appendQualifiedName(sql, location.get(0), location.get(1));
      break;
    }
  }

  /**
   * DISTINCT goes inside the parentheses, before the aggregated expression, as in COUNT(DISTINCT
   * x).
   */
  protected void renderAggregate(IContext context, ParameterizedSql sql, AggregateExpr agg) throws InvalidQueryException
  {
    sql.append(agg.getAggregateFunction().toString());
    sql.append('(');
    if (agg.mustDistinctAggregate())
      sql.append("DISTINCT ");
    renderColumnWithSign(context, sql, agg.getExpr());
    sql.append(')');
  }

  /**
   * Identifiers are written inline as their long value. Strings are turned into ValueUnknown so
   * they go through appendUnknown, which also records them as parameters. Sequences become a
   * parenthesized list with comma separators, rendered recursively, and an empty sequence gives
   * "()". Any other value writes its own value string.
   */
  protected void appendValue(ParameterizedSql sql, Value value) {
    if ((value instanceof ValueIdentifier))
      sql.append(((ValueIdentifier)value).getValue().toLong());
    else if ((value instanceof ValueUnknown))
      appendUnknown(sql, (ValueUnknown)value);
    else if ((value instanceof ValueBoolean))
      appendBoolean(sql, (ValueBoolean)value);
    else if ((value instanceof ValueString))
      appendUnknown(sql, ValueUnknown.getInstanceWithValue(((ValueString)value).getValue()));
    else if ((value instanceof ValueDate))
      appendDate(sql, (ValueDate)value);
    else if ((value instanceof ValueSequence)) {
      ValueSequence seq = (ValueSequence)value;
      sql.append('(');
      Iterator iter = seq.iterator();
      if (iter.hasNext()) {
        appendValue(sql, (Value)iter.next());
        while (iter.hasNext()) {
          sql.append(", ");
          appendValue(sql, (Value)iter.next());
        }
      }
      sql.append(')');
    } else if (!(value instanceof ValueString)) {
      sql.append(value.toValueString());
    }
  }

  protected void appendBoolean(ParameterizedSql sql, ValueBoolean vb) {
    sql.append(vb.toValueString());
  }

  /**
   * Dates are inlined as quoted text in the pattern yyyyMMdd HH:mm:ss.SSS, formatted in the JVM's
   * default time zone.
   */
  protected void appendDate(ParameterizedSql sql, ValueDate vd) {
    sql.append(String.format("'%s'", new Object[] { new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS").format(vd.getValue()) }));
  }

  /**
   * The value's text and its parameter entry are added together. The parameter list therefore
   * follows the order in which values appear in the SQL, and renderStatement depends on that order
   * when it puts the values back.
   */
  protected void appendUnknown(ParameterizedSql sql, ValueUnknown vu) {
    sql.append(vu.toValueString());
    sql.addParameter(vu);
  }

  /**
   * A member is treated as text when its primitive type is String, Enum or HashString. The
   * concatenation operator is used for a member when that member or the one before it is text. For
   * a String a followed by numbers b and c, both added, b is joined with the concatenation
   * operator because a is text, while c keeps its own operator because neither b nor c is text.
   */
  protected void renderColumnGroup(IContext context, ParameterizedSql sql, SelectColumnGroup columnGroup) throws InvalidQueryException
  {
    boolean first = true;
    boolean textMember = false;
    boolean prevMemberIsString = false;

    sql.append('(');

    for (SelectColumn member : columnGroup) {
      textMember = false;
      IMetaPrimitive.PrimitiveType primitiveType = member.getPrimitiveType();
      if ((primitiveType != null) && (
        (IMetaPrimitive.PrimitiveType.String.equals(primitiveType)) || 
        (IMetaPrimitive.PrimitiveType.Enum.equals(primitiveType)) || 
        (IMetaPrimitive.PrimitiveType.HashString
        .equals(primitiveType))))
      {
        textMember = true;
      }

      boolean useConcat = (prevMemberIsString) || (textMember);
      prevMemberIsString = textMember;

      renderGroupMember(context, sql, member, first, useConcat);
      if (first) first = false;
    }
    sql.append(')');
  }

  /**
   * The first member's operator is never written, because it has nothing to its left. A later
   * member writes its own operator, except that ADDITION becomes the concatenation operator when
   * useConcat is set.
   */
  protected void renderGroupMember(IContext context, ParameterizedSql sql, SelectColumn column, boolean isFirstMember, boolean useConcat)
    throws InvalidQueryException
  {
    if (!isFirstMember) {
      sql.append(' ');
      if ((SelectColumn.OperatorType.ADDITION.equals(column.getOperatorType())) && (useConcat))
        sql.append(this.concatOperator);
      else
        sql.append(column.getOperatorType());
      sql.append(' ');
    }
    renderColumnExpression(context, sql, column);
  }

  /**
   * Typed functions go to their own renderers, and a type outside these seven cases writes
   * nothing. A function without a type is written as its name followed by its items in
   * parentheses. Column items are rendered as expressions and any other item is appended through
   * its string form.
   */
  protected void renderFunction(IContext context, ParameterizedSql sql, ExtendedFunction function) throws InvalidQueryException {
    if (function.getFunctionType() != null)
      switch (function.getFunctionType()) {
      case DATEPART:
        renderDatePartFunction(context, sql, function);
        break;
      case DATEDIFF:
        renderDateDiffFunction(context, sql, function);
        break;
      case CAST:
        renderCast(context, sql, function);
        break;
      case ROUND:
        renderRound(context, sql, function);
        break;
      case COALESCE:
        renderCoalesce(context, sql, function);
        break;
      case LENGTH:
        renderLength(context, sql, function);
        break;
      case LEFT:
        renderSubstring(context, sql, function);
        break;
      }
    else {
      sql.append(function.getFunctionName());
      sql.append('(');
      for (Object obj : function) {
        if ((obj instanceof SelectColumn))
          renderColumnWithSign(context, sql, (SelectColumn)obj);
        else
          sql.append(obj);
      }
      sql.append(')');
    }
  }

  /**
   * Only the first column is used. Subclasses can rename the function through appendLength.
   */
  protected void renderLength(IContext context, ParameterizedSql sql, ExtendedFunction function)
    throws InvalidQueryException
  {
    appendLength(sql);
    sql.append('(');
    renderColumnWithSign(context, sql, (SelectColumn)function.getSelectColumnsIterator().next());
    sql.append(')');
  }

  protected void appendLength(ParameterizedSql sql) {
    sql.append("LENGTH");
  }

  protected void renderCoalesce(IContext context, ParameterizedSql sql, ExtendedFunction function) throws InvalidQueryException
  {
    sql.append("COALESCE(");
    boolean first = true;
    Iterator iter = function.getSelectColumnsIterator();
    while (iter.hasNext()) {
      if (first)
        first = false;
      else {
        sql.append(", ");
      }
      renderColumnWithSign(context, sql, (SelectColumn)iter.next());
    }
    sql.append(')');
  }

  /**
   * LEFT is rendered as a SUBSTRING that starts at position 1, so it keeps the first count
   * characters. For example, LEFT(name, 3) becomes SUBSTRING(name FROM 1 FOR 3). It needs two
   * columns and reads them in order.
   */
  protected void renderSubstring(IContext context, ParameterizedSql sql, ExtendedFunction function) throws InvalidQueryException
  {
    sql.append("SUBSTRING(");
    ListIterator lit = function.getSelectColumnsIterator();
    SelectColumn expr = (SelectColumn)lit.next();
    SelectColumn count = (SelectColumn)lit.next();
    renderColumnWithSign(context, sql, expr);
    sql.append(" FROM 1 FOR ");
    renderColumnWithSign(context, sql, count);
    sql.append(')');
  }

  /**
   * The first column is the value to round and the second is the precision. Any further columns
   * replace the precision, so the last one is used, and items that are not columns are skipped.
   */
  protected void renderRound(IContext context, ParameterizedSql sql, ExtendedFunction function) throws InvalidQueryException
  {
    sql.append("ROUND(");
    SelectColumn expr = null;
    SelectColumn precision = null;
    int i = 0;
    for (Object obj : function) {
      if ((obj instanceof SelectColumn)) {
        if (i++ == 0) {
          expr = (SelectColumn)obj;
        }
        else precision = (SelectColumn)obj;
      }

    }

    renderColumnWithSign(context, sql, expr);
    sql.append(", ");
    renderColumnWithSign(context, sql, precision);
    sql.append(')');
  }

  /**
   * The last column and the last DataType among the items are used. The target type's spelling is
   * left to the dialect's appendDataType.
   */
  private void renderCast(IContext context, ParameterizedSql sql, ExtendedFunction function)
    throws InvalidQueryException
  {
    sql.append("CAST(");
    SelectColumn expr = null;
    DataType datatype = null;
    for (Object obj : function) {
      if ((obj instanceof SelectColumn))
        expr = (SelectColumn)obj;
      else if ((obj instanceof DataType))
        datatype = (DataType)obj;
    }
    renderColumnWithSign(context, sql, expr);
    sql.append(" AS ");
    appendDataType(sql, datatype);
    sql.append(')');
  }

  /**
   * With a switch expression this renders the simple CASE x WHEN v THEN r form. Without one, each
   * WHEN holds a full condition. ELSE is optional, and the result of each append is cast back so
   * the next expression renders into the same buffer.
   */
  protected void renderCase(IContext context, ParameterizedSql sql, CaseExpr caseExpr)
    throws InvalidQueryException
  {
    sql.append("CASE");
    if (caseExpr.getSwitchExpr() != null) {
      renderColumnWithSign(context, (ParameterizedSql) sql.append(' '), caseExpr.getSwitchExpr());
    }

    for (CaseExpr.WhenClause whenClause : caseExpr.getWhenClauses()) {
      renderColumnWithSign(context, (ParameterizedSql) sql.append(" WHEN "), whenClause.getWhenExpr());
      renderColumnWithSign(context, (ParameterizedSql) sql.append(" THEN "), whenClause.getThenExpr());
    }

    if (caseExpr.getElseExpr() != null) {
      renderColumnWithSign(context, (ParameterizedSql) sql.append(" ELSE "), caseExpr.getElseExpr());
    }

    sql.append(" END");
  }

  protected abstract void appendDataType(ParameterizedSql sql, DataType dataType);

  /**
   * The date part and the date expression may come in any order. When no date part is found,
   * nothing is written at all.
   */
  private void renderDatePartFunction(IContext context, ParameterizedSql sql, ExtendedFunction function)
    throws InvalidQueryException
  {
    DatePartType datepartType = null;
    SelectColumn dateExpr = null;
    for (Object obj : function) {
      if ((obj instanceof DatePartType))
        datepartType = (DatePartType)obj;
      else if ((obj instanceof SelectColumn))
        dateExpr = (SelectColumn)obj;
    }
    if (datepartType != null)
      renderDatePart(context, sql, datepartType, dateExpr);
  }

  protected abstract void renderDatePart(IContext context, ParameterizedSql sql, DatePartType datePartType, SelectColumn dateExpr)
    throws InvalidQueryException;

  /**
   * The first column found becomes the first date and any later column becomes the second, so the
   * last one wins. As with DATEPART, nothing is written without a date part.
   */
  private void renderDateDiffFunction(IContext context, ParameterizedSql sql, ExtendedFunction function)
    throws InvalidQueryException
  {
    DatePartType datepartType = null;
    SelectColumn dateExpr1 = null;
    SelectColumn dateExpr2 = null;
    for (Object obj : function) {
      if ((obj instanceof DatePartType))
        datepartType = (DatePartType)obj;
      else if ((obj instanceof SelectColumn))
        if (dateExpr1 == null)
          dateExpr1 = (SelectColumn)obj;
        else
          dateExpr2 = (SelectColumn)obj;
    }
    if (datepartType != null)
      renderDateDiff(context, sql, datepartType, dateExpr1, dateExpr2);
  }

  protected abstract void renderDateDiff(IContext context, ParameterizedSql sql, DatePartType datePartType, SelectColumn dateExpr1, SelectColumn dateExpr2)
    throws InvalidQueryException;

  private void renderSubQuery(IContext context, ParameterizedSql sql, SubQuery subQuery)
    throws InvalidQueryException
  {
    renderQuery(context, sql, subQuery.getQuery());
  }

  protected void appendValueString(ParameterizedSql sql, Value value) {
    sql.append(value.toValueString());
  }

  protected void appendOperator(ParameterizedSql sql, WhereTerm.WhereTermOperatorType operator) {
    sql.append(operator);
  }

  /**
   * Writes each value's text directly, with separators, and does not go through appendValue, so no
   * parameters are recorded.
   */
  protected void appendValues(ParameterizedSql sql, ValueSequence<?> values)
  {
    boolean first = true;
    for (Value value : values) {
      if (!first)
        appendSeparator(sql);
      else
        first = false;
      appendValueString(sql, value);
    }
  }

  /**
   * Doubles every single quote, so it's becomes it''s. A null value throws NullPointerException.
   */
  public String escapeString(String value)
  {
    return value.replaceAll("'", "''");
  }

  protected void appendClauseOperator(ParameterizedSql sql, WhereClause.WhereClauseOperatorType operator) {
    sql.append(" " + operator.toString() + " ");
  }

  protected void appendGroupBy(ParameterizedSql sql, SelectColumns groups)
  {
    if ((groups != null) && (groups.size() > 0))
      sql.append(this.lineSeparator + " GROUP BY ");
  }

  protected void renderGroupByColumns(IContext context, ParameterizedSql sql, SelectColumns groups)
    throws InvalidQueryException
  {
    if (groups != null) {
      boolean first = true;
      for (SelectColumn groupColumn : groups) {
        if (!first) {
          appendSeparator(sql);
        } else {
          first = false;
        }
        renderGroupByColumn(context, sql, groupColumn);
      }
    }
  }

  protected void renderGroupByColumn(IContext context, ParameterizedSql sql, SelectColumn groupColumn) throws InvalidQueryException
  {
    renderColumnWithSign(context, sql, groupColumn);
  }

  protected void appendOrderBy(ParameterizedSql sql, OrderByTerms terms) {
    if ((terms != null) && (terms.size() > 0))
      sql.append(this.lineSeparator + " ORDER BY ");
  }

  protected void renderOrderByTerms(IContext context, ParameterizedSql sql, OrderByTerms terms)
    throws InvalidQueryException
  {
    renderOrderByTerms(context, sql, terms, false);
  }

  /**
   * The anonymous renderer sorts by a column's alias when it has one, which points ORDER BY at the
   * name used in the select list. Otherwise it renders the full expression.
   */
  protected void renderOrderByTerms(IContext context, ParameterizedSql sql, OrderByTerms terms, boolean reverseOrderBy) throws InvalidQueryException
  {
    renderOrderByList(context, sql, new SelectColumnRenderer()
    {
      @Override
      public void renderColumn(IContext context, ParameterizedSql sql, SelectColumn column)
        throws InvalidQueryException
      {
        if ((column.getAlias() != null) && (!column.getAlias().equals("")))
          BaseSqlRenderer.this.appendIdentifier(sql, column.getAlias());
        else
          BaseSqlRenderer.this.renderColumnWithSign(context, sql, column);
      }
    }
    , terms, reverseOrderBy);
  }

  protected void renderOrderByList(IContext context, ParameterizedSql sql, SelectColumnRenderer columnRenderer, OrderByTerms terms, boolean reverseOrderBy) throws InvalidQueryException
  {
    if (terms != null) {
      boolean first = true;
      for (OrderByTerm orderByTerm : terms) {
        if (!first) {
          appendSeparator(sql);
        } else {
          first = false;
        }
        renderOrderByTerm(context, sql, columnRenderer, orderByTerm, reverseOrderBy);
      }
    }
  }

  /**
   * The reverse flag flips each term's direction, since ascending XOR reverse decides the keyword.
   * A DESC term with reverse set renders ASC, and an ASC term with reverse set renders DESC.
   */
  protected void renderOrderByTerm(IContext context, ParameterizedSql sql, SelectColumnRenderer columnRenderer, OrderByTerm term, boolean reverseOrderBy) throws InvalidQueryException
  {
    boolean ascending = term.getDirection() == OrderByTerm.OrderByType.ASCENDING;
    ascending = ascending != reverseOrderBy;

    String orderBy = ascending ? "ASC" : "DESC";

    columnRenderer.renderColumn(context, sql, term.getField());
    sql.append(" " + orderBy);
  }

  /**
   * The star is passed through unquoted so that SELECT * still works. Every other name is wrapped
   * in this renderer's quote characters. Upper-casing uses the English locale so that
   * locale-specific case rules, such as the Turkish dotless i, cannot change the name.
   */
  public void appendIdentifier(ParameterizedSql sql, String name)
  {
    if ("*".equals(name)) {
      sql.append(name);
    } else {
      if (isUpperCaseIdentifiers()) {
        name = name.toUpperCase(Locale.ENGLISH);
      }
      sql.append(this.quoteStart + name + this.quoteEnd);
    }
  }

  /**
   * A null qualifier leaves just the quoted name.
   */
  protected void appendQualifiedName(ParameterizedSql sql, String qualifier, String name) {
    if (qualifier != null) {
      appendIdentifier(sql, qualifier);
      sql.append(".");
    }
    appendIdentifier(sql, name);
  }

  protected void appendUpdateHeader(ParameterizedSql sql, Location location) {
    sql.append("UPDATE ");
    appendIdentifier(sql, location.getName());
    sql.append(this.lineSeparator + " SET ");
  }

  protected void renderUpdateTerms(IContext context, ParameterizedSql sql, UpdateTerms updateTerms)
    throws InvalidQueryException
  {
    boolean first = true;
    for (UpdateTerm term : updateTerms) {
      if (first)
        first = false;
      else {
        appendSeparator(sql);
      }
      renderUpdateTerm(context, sql, term);
    }
  }

  protected void renderUpdateTerm(IContext context, ParameterizedSql sql, UpdateTerm term) throws InvalidQueryException
  {
    appendLocation(sql, term.getLocation());
    sql.append(" = ");
    renderColumnWithSign(context, sql, term.getValue());
  }

  /**
   * The WHERE keyword and the condition are written as a pair. An update with no condition items
   * applies to every row of the table.
   */
  private ParameterizedSql buildUpdateStatement(IContext context, UpdateQuery updateQuery)
    throws InvalidQueryException
  {
    ParameterizedSql sql = new ParameterizedSql();
    appendUpdateHeader(sql, updateQuery.getLocation());
    renderUpdateTerms(context, sql, updateQuery.getUpdateTerms());
    appendWhere(sql, updateQuery.getWhereClause());
    renderWhereClause(context, sql, updateQuery.getWhereClause());
    return sql;
  }

  protected void appendInsertHeader(ParameterizedSql sql, Location location)
  {
    sql.append("INSERT INTO ");
    appendIdentifier(sql, location.getName());
    sql.append(" ");
  }

  protected void appendInsertColumns(ParameterizedSql sql, UpdateTerms updateTerms)
  {
    boolean first = true;
    for (UpdateTerm term : updateTerms) {
      if (first)
        first = false;
      else {
        appendSeparator(sql);
      }
      appendInsertColumn(sql, term);
    }
  }

  protected void appendInsertColumn(ParameterizedSql sql, UpdateTerm term) {
    appendLocation(sql, term.getLocation());
  }

  protected void renderInsertValues(IContext context, ParameterizedSql sql, UpdateTerms insertTerms)
    throws InvalidQueryException
  {
    boolean first = true;
    for (UpdateTerm term : insertTerms) {
      if (first)
        first = false;
      else {
        appendSeparator(sql);
      }
      renderInsertValue(context, sql, term);
    }
  }

  protected void renderInsertValue(IContext context, ParameterizedSql sql, UpdateTerm value) throws InvalidQueryException
  {
    renderColumnWithSign(context, sql, value.getValue());
  }

  /**
   * With no insert terms, this writes DEFAULT VALUES. Otherwise the column list comes from the
   * terms, and the rows come either from the insert select query or from a VALUES list built from
   * the terms' values. When a select query is present, the terms' values are not rendered at all.
   */
  private ParameterizedSql buildInsertStatement(IContext context, InsertQuery insertQuery) throws InvalidQueryException
  {
    ParameterizedSql sql = new ParameterizedSql();
    appendInsertHeader(sql, insertQuery.getLocation());

    if ((insertQuery.getInsertTerms() == null) || (insertQuery.getInsertTerms().size() <= 0)) {
      sql.append("DEFAULT VALUES");
    } else {
      sql.append('(');
      appendInsertColumns(sql, insertQuery.getInsertTerms());
      sql.append(')');
      sql.append(this.lineSeparator);

      if (insertQuery.getInsertSelectQuery() != null) {
        renderQuery(context, sql, insertQuery.getInsertSelectQuery());
      } else {
        sql.append(" VALUES (");
        renderInsertValues(context, sql, insertQuery.getInsertTerms());
        sql.append(")");
      }
    }
    return sql;
  }

  protected void appendDeleteHeader(ParameterizedSql sql, Location location) {
    sql.append("DELETE FROM ");
    appendIdentifier(sql, location.getName());
    sql.append(" ");
  }

  /**
   * As with update, leaving out the where clause, or giving it no items, produces a DELETE of
   * every row.
   */
  private ParameterizedSql buildDeleteStatement(IContext context, DeleteQuery deleteQuery) throws InvalidQueryException {
    ParameterizedSql sql = new ParameterizedSql();
    appendDeleteHeader(sql, deleteQuery.getLocation());

    appendWhere(sql, deleteQuery.getWhereClause());
    renderWhereClause(context, sql, deleteQuery.getWhereClause());

    return sql;
  }

  @Override
  public List<String> toStrings(List<SqlStatement> statements)
  {
    List queries = new ArrayList();
    for (SqlStatement statement : statements) {
      queries.add(renderStatement(statement));
    }
    return queries;
  }

  /**
   * Each "?" in the SQL is replaced, left to right, with the next parameter formatted as a
   * literal. Backslashes and dollar signs are escaped because appendReplacement treats them as
   * special characters. Once the parameters run out, any remaining "?" stays as it is, and extra
   * parameters are ignored. The result is trimmed and ends with a semicolon, added only if one is
   * not already there.
   */
  protected String renderStatement(SqlStatement statement) {
    List parameters = statement.getParameters();
    String sqlQuery = statement.getSql();
    String resolvedQuery = sqlQuery;

    if ((parameters != null) && (parameters.size() != 0)) {
      StringBuffer duplicatedString = new StringBuffer();
      Pattern parameterPattern = Pattern.compile("\\?");
      Matcher matcher = parameterPattern.matcher(sqlQuery);
      Iterator paramIterator = parameters.iterator();
      while (matcher.find()) {
        String replacement = "?";
        if (paramIterator.hasNext())
        {
          String parameter = null;
          parameter = formatValue(paramIterator.next()).replace("\\", "\\\\").replace("$", "\\$");
          replacement = parameter;
        }
        matcher.appendReplacement(duplicatedString, replacement);
      }
      matcher.appendTail(duplicatedString);
      resolvedQuery = duplicatedString.toString();
    }

    if ((resolvedQuery != null) && (!resolvedQuery.trim().endsWith(";"))) {
      resolvedQuery = resolvedQuery.trim() + ";";
    }

    return resolvedQuery;
  }

  /**
   * Strings are quoted with their inner quotes doubled, so O'Brien becomes 'O''Brien'. Dates and
   * booleans go through the same appenders the renderer uses, so inlined literals match how those
   * values look elsewhere. Everything else uses toString, and a null value throws
   * NullPointerException.
   */
  @Override
  public String formatValue(Object value)
  {
    String result = "";
    if ((value instanceof String)) {
      String s = (String)value;
      s = s.replace("'", "''");
      result = String.format("'%s'", new Object[] { s });
    } else if ((value instanceof Date)) {
      ParameterizedSql sql = new ParameterizedSql();
      appendDate(sql, new ValueDate((Date)value));
      result = sql.toString();
    } else if ((value instanceof Boolean)) {
      ParameterizedSql sql = new ParameterizedSql();
      appendBoolean(sql, ValueBoolean.getInstance(((Boolean)value).booleanValue()));
      result = sql.toString();
    } else {
      result = value.toString();
    }

    return result;
  }

  public final void setConcatOperator(String concatOperator)
  {
    this.concatOperator = concatOperator;
  }

  public final NameGenerator getSettings() {
    return this.settings;
  }
}
