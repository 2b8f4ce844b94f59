/*
 * Turns the OQL query model into Oracle SQL text in a ParameterizedSql buffer by overriding
 * BaseSqlRenderer hooks. A query with a positive offset or limit is wrapped in a ROW_NUMBER
 * window. appendRowNumberWrapperStart writes the outer prefix, the inner select follows, and
 * appendRowNumberFilter closes both parentheses and filters on "_ROWNUMBER". renderOrderBy builds
 * the same wrapper afterwards by inserting the prefix in front of text already rendered. Two-part
 * locations get an alias made of the shortened last part plus the hash of the full name, computed
 * alike in appendColumn, appendColumnAlias and the order-by column writer, so outer queries can
 * name inner columns. LIKE terms are made case-insensitive with UPPER, date parts are shifted into
 * the session time zone, and long string columns are wrapped in dbms_lob.substr.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.DatePartType;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.Value;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueDate;
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.names.NameUtil;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

/**
 * Query renderer for Oracle
 */
public class OracleQueryRenderer
    extends BaseSqlRenderer
{
  /**
   * Maximum length of a string attribute that is not treated as a LOB.
   */
  private static final int MAX_VARCHAR_LENGTH = 2000;

  /**
   * Both identifier quote characters are double quotes, so identifiers are written as Oracle
   * quoted identifiers, which keep their case and may contain otherwise reserved words.
   */
  public OracleQueryRenderer( NameGenerator nameGenerator )
  {
    super( '\"', '\"', nameGenerator );
  }

  /**
   * Answers false to the base renderer's question of whether identifiers are upper-cased; with
   * quoted identifiers Oracle compares names case-sensitively, so names must match the schema's
   * case.
   */
  @Override
  protected boolean isUpperCaseIdentifiers()
  {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void renderSelect( IContext context, ParameterizedSql sql, SelectQuery query )
      throws InvalidQueryException
  {
    // A positive offset or a positive limit selects the ROW_NUMBER path; zero or negative values
    // for both mean no paging. ORDER BY is written only when at least one term exists, since an
    // empty ORDER BY clause is invalid.
    if(query.getOffset() > 0 || query.getLimit() > 0)
    {
      appendPagedQuery( sql, query,context );
    }
    else
    {
      OrderByTerms orderByTerms = query.getOrderByTerms();
      appendSelectBody( sql, query, orderByTerms != null && orderByTerms.size() > 0, context );
    }
  }

  /**
   * Writes a complete unpaged SELECT in clause order: select list, FROM, joins, WHERE, GROUP BY,
   * HAVING, then ORDER BY when withOrder is set. Each append* keyword call is followed by the
   * render* call for that clause's content.
   */
  private void appendSelectBody(ParameterizedSql sql, SelectQuery query, boolean withOrder, IContext context) throws InvalidQueryException
  {
    appendSelectKeyword( sql, query.isDistinct() );

    // DISTINCT goes through appendColumnsAliased so long string columns are wrapped in
    // dbms_lob.substr; Oracle does not accept LOB values in a DISTINCT select list.
    if(query.isDistinct())
    {
      appendColumnsAliased( sql, query.getSelectColumns(),context );
    }
    else
    {
      renderColumns( context, sql, query.getSelectColumns() );
    }

    // Oracle requires every ORDER BY item of a SELECT DISTINCT to appear in the select list, so
    // order-by fields missing from the list are appended after it. Example: SELECT DISTINCT a
    // ordered by b renders as SELECT DISTINCT a, b.
    if(query.isDistinct())
    {
      OrderByTerms orderByTerms = query.getOrderByTerms();
      if(orderByTerms != null && orderByTerms.size() > 0)
      {
        SelectColumns orderColumns = null;
        SelectColumns selectColumns = query.getSelectColumns();

        // check the order by terms and see if they are contained in the select clauses
        for(OrderByTerm ob : query.getOrderByTerms())
        {
          SelectColumn clause = ob.getField();
          // A field the select list already contains is not added again; orderColumns stays null
          // when every field is present, and then nothing extra is written.
          if(!selectColumns.contains( clause ))
          {
            if(orderColumns == null)
            {
              orderColumns = new SelectColumns();
            }

            orderColumns.addColumns( clause );
          }
        }

        if(orderColumns != null)
        {
          appendSeparator( sql );
          renderColumns( context, sql, orderColumns );
        }
      }
    }

    // Oracle requires a FROM clause in every SELECT; DUAL has exactly one row, so the selected
    // expressions are evaluated once.
    if(query.getFrom() == null)
    {
      // Uses dual tables if a statement has no from clause.
      renderFromClause( context, sql, new FromClause( new FromLocation( "DUAL" ) ) );
    }
    else
    {
      renderFromClause( context, sql, query.getFrom() );
    }
    renderJoinClause( context, sql, query.getJoin() );
    appendWhere( sql, query.getWhere() );
    renderWhereClause( context, sql, query.getWhere() );
    appendGroupBy( sql, query.getGroupColumns() );
    renderGroupByColumns( context, sql, query.getGroupColumns() );
    appendHaving( sql, query.getHaving() );
    renderWhereClause( context, sql, query.getHaving() );
    if(withOrder)
    {
      appendOrderBy( sql, query.getOrderByTerms() );
      renderOrderByTerms( context,sql, query.getOrderByTerms() );
    }
  }

  /**
   * The wrapper start opens two parentheses that appendRowNumberFilter closes, so the three calls
   * must stay in this order and write to the same buffer.
   */
  private void appendPagedQuery(ParameterizedSql sql, SelectQuery query,IContext context)
      throws InvalidQueryException
  {
    // SELECT * FROM (
    //   SELECT COL0, COL1, COMPUTED_COL,
    //          ROW_NUMBER() OVER (ORDER BY COL0 DESC, COL2, COL3) AS "_ROWNUMBER"
    // FROM (
    //  orig sql statement
    // ) )
    // WHERE "_ROWNUMBER" >= x AND "_ROWNUMBER" < y
    // x = offset + 1, y = offset + 1 + limit
    appendRowNumberWrapperStart( sql, query,context );

    // withColumns makes the inner select expose each column under an alias that the wrapper's
    // select and OVER clause refer to; withOrderBy is false because ordering is carried by the
    // OVER clause.
    appendSelectWithColumns( sql, query, false, true,context );

    appendRowNumberFilter( sql, query );
  }


  /**
   * Writes a SELECT like appendSelectBody with two switches: withColumns renders each column with
   * its alias through appendColumnList, and withOrderBy controls the trailing ORDER BY. Unlike
   * appendSelectBody it does not substitute DUAL for a missing from clause.
   */
  private void appendSelectWithColumns(ParameterizedSql sql, SelectQuery query, boolean withOrderBy,
                                       boolean withColumns,IContext context)
      throws InvalidQueryException
  {
    appendSelectKeyword( sql, query.isDistinct() );

    if(withColumns)
    {
      appendColumnList( sql, query.getSelectColumns(), query.isDistinct(),context );
    }
    else if (query.isDistinct())
    {
      appendColumnsAliased( sql, query.getSelectColumns(),context );
    }
    else
    {
      renderColumns( context, sql, query.getSelectColumns() );
    }

    // When columns are aliased for a wrapper or the select is DISTINCT, order-by fields missing
    // from the select list are appended after it, so the wrapper's OVER clause can name them and
    // DISTINCT stays valid in Oracle.
    if(withColumns || query.isDistinct())
    {
      OrderByTerms orderByTerms = query.getOrderByTerms();
      if(orderByTerms != null && orderByTerms.size() > 0)
      {
        SelectColumns orderColumns = null;
        SelectColumns selectColumns = query.getSelectColumns();
        for(OrderByTerm o : query.getOrderByTerms())
        {
          SelectColumn clause = o.getField();
          if(!selectColumns.contains( clause ))
          {
            if(orderColumns == null)
            {
              orderColumns = new SelectColumns();
            }
            // An unaliased subquery gets the alias "O" followed by the original clause's hash
            // code; createColumnWriter writes the same "O"+hashCode name for a SubQuery term, so
            // the two match for the same term object. A copy receives the alias, leaving the
            // order-by term itself unchanged.
            if( clause instanceof SubQuery && clause.getAlias() == null) {
              SubQuery subQuery = new SubQuery( ( (SubQuery) clause ).getQuery() );
              subQuery.setOperatorType( clause.getOperatorType() );
              subQuery.setAlias( "O" + clause.hashCode() );
              clause = subQuery;
            }
            orderColumns.addColumns( clause );
          }
        }

        if(orderColumns != null)
        {
          appendSeparator( sql );

          // With withColumns the extra columns are aliased like the main list; otherwise they are
          // rendered as plain expressions.
          if(withColumns)
          {
            appendColumnList( sql, orderColumns, query.isDistinct(),context );
          }
          else
          {
            renderColumns( context, sql, orderColumns );
          }
        }
      }
    }

    renderFromClause( context, sql, query.getFrom() );
    renderJoinClause( context, sql, query.getJoin() );
    appendWhere( sql, query.getWhere() );
    renderWhereClause( context, sql, query.getWhere() );
    appendGroupBy( sql, query.getGroupColumns() );
    renderGroupByColumns( context, sql, query.getGroupColumns() );
    appendHaving( sql, query.getHaving() );
    renderWhereClause( context, sql, query.getHaving() );
    // In the paged path withOrderBy is false, so no ORDER BY is written here.
    if(withOrderBy)
    {
      appendOrderBy( sql, query.getOrderByTerms() );
      renderOrderByTerms( context, sql, query.getOrderByTerms() );
    }
  }

  /**
   * Writes "SELECT * FROM (SELECT <aliases>, ROW_NUMBER() OVER (ORDER BY ...) AS "_ROWNUMBER" FROM
   * (" and leaves two parentheses open for appendRowNumberFilter. The middle select lists only
   * aliases because the inner query exposes its columns under those names; for a union the names
   * come from the first member.
   */
  private void appendRowNumberWrapperStart(ParameterizedSql sql, SelectQuery query, IContext context)
      throws InvalidQueryException
  {
    sql.append( "SELECT * FROM (" );

    appendSelectKeyword( sql, false );
    SelectColumns selectColumns = getSelectColumnsOf( query );
    // appendColumnAliasList throws for a column that has no alias and is not a location, since the
    // wrapper has no name by which to select it.
    appendColumnAliasList( sql, selectColumns );

    sql.append( ", ROW_NUMBER() OVER (" );
    OrderByTerms orderByTerms = query.getOrderByTerms();
    // Without order terms, ROW_NUMBER orders by the first select column, named by its alias when
    // set, otherwise by its location name. A non-location column without alias cannot be named, so
    // the exception is thrown.
    if(orderByTerms == null || orderByTerms.size() == 0)
    {
      //simulate empty order by in oracle by ordering by first column via its alias, this will not break the wrapped query

      orderByTerms = new OrderByTerms();
      SelectColumn selectColum = selectColumns.get( 0 );
      SelectorLocation location;
      if(selectColum.getAlias() != null)
      {
        location = new SelectorLocation( selectColum.getAlias());
      }
      else if(selectColum instanceof SelectorLocation)
      {
        SelectorLocation selectorLocation = (SelectorLocation) selectColum;
        location = new SelectorLocation( selectorLocation.getName() );
      }
      else
      {
        throw new ConnectionBusRuntimeException("Limiting results in Oracle isn't supported for this type union queries.");
      }

      // The meta primitive is copied so the column writer can still detect a long string column
      // and wrap it in dbms_lob.substr.
      if(selectColum instanceof SelectorLocation)
      {
        location.setMetaPrimitive( ((SelectorLocation) selectColum).getMetaPrimitive() );
      }

      OrderByTerm orderByTerm = new OrderByTerm( location );
      orderByTerms.addTerm( orderByTerm );
    }
    appendOrderBy(sql,orderByTerms);
    // The ORDER BY list goes through createColumnWriter, which writes the names visible from the
    // inner derived table rather than the original expressions.
    renderOrderByList( context, sql, createColumnWriter(), orderByTerms, false );
    sql.append( ") AS \"_ROWNUMBER\" " );

    sql.append( "FROM (" );
  }

  /**
   * Writes each order-by column as it is named in the inner derived table: its alias when set, a
   * one-part location by its name, a two-part location by the alias appendColumn gives it, an
   * integer value as a position literal, and a subquery by its "O"+hashCode alias. Any other
   * column type raises InvalidQueryException; location sizes other than one or two write nothing.
   */
  private SelectColumnRenderer createColumnWriter()
  {
    return new SelectColumnRenderer() {
        // used to write "aliases" in the order by clauses of the wrapped analytical function query

        @Override
        public void renderColumn(IContext context,ParameterizedSql sql, SelectColumn column) throws InvalidQueryException {
          //In case of large columns it's needed to use dbms_lob.substr
          boolean isLob = false;
          if (column instanceof SelectorLocation) {
            SelectorLocation selectorLocation = (SelectorLocation) column;
            isLob = isLobLocation(selectorLocation);
          }

          if (isLob) {
            // Oracle cannot sort on LOB values, so a long string column becomes a string through
            // dbms_lob.substr; the closing parenthesis follows the name below.
            sql.append("dbms_lob.substr(");
          }

          if (column.getAlias() != null) {
            appendIdentifier(sql, column.getAlias());
          }
          else if (column instanceof SelectorLocation) {
            SelectorLocation location = (SelectorLocation) column;
            switch (location.size()) {
              case 1:
                appendIdentifier(sql, location.get(0));
                break;
              case 2:
                ParameterizedSql sw = new ParameterizedSql();
                // The name budget leaves 12 characters for the suffix: an int hash code has at
                // most 11 decimal characters with its sign, as in -2147483648, plus one
                // underscore. Example: with a maximum name length of 30, the last part is
                // shortened to 18 characters.
                sw.append(NameUtil.shortenName(location.get(1), getSettings().getMaxNameLength() - 12));
                sw.append('_').append(location.getName().hashCode());
                appendIdentifier(sql, sw.toString());
                break;
              default:
            }
          }
          else if (column instanceof ValueInt) {
            appendValue(sql, (Value) column);
          }
          else if (column instanceof SubQuery) {
            appendIdentifier(sql, "O" + column.hashCode());
          }
          else {
            throw new InvalidQueryException("Unknown type of order by expression: '" + column + "'");
          }
          if (isLob) {
            sql.append(')');
          }
        }
      };
  }

  /**
   * Closes the two parentheses opened by appendRowNumberWrapperStart and filters row numbers,
   * which start at 1. Example: offset 10 and limit 5 give "_ROWNUMBER" >= 11 AND "_ROWNUMBER" <
   * 16, rows 11 to 15; offset 0 and limit 5 give only "_ROWNUMBER" < 6.
   */
  private void appendRowNumberFilter(ParameterizedSql sql, SelectQuery query)
  {
    sql.append( ") ) WHERE" );

    long offset = query.getOffset();
    long limit = query.getLimit();

    if(query.getOffset() > 0)
    {
      sql.append( " \"_ROWNUMBER\" >= " );
      sql.append( query.getOffset() + 1 );
      if(limit > 0)
      {
        sql.append( " AND" );
      }
    }
    if(limit > 0)
    {
      sql.append( " \"_ROWNUMBER\" < " );
      // A negative offset counts as 0 for the upper bound, and the lower bound is written only for
      // an offset above 0. If neither value is positive, WHERE is written with no condition, so
      // this is reached only when paging applies.
      if(offset < 0)
      {
        offset = 0;
      }
      sql.append( offset + 1 + limit );
    }
  }

  /**
   * Writes each column with its alias; withLocation routes location columns through the LOB-aware
   * rendering. A separator is written before every column that is not equal to the first, and a
   * null list writes nothing.
   */
  protected void appendColumnList(ParameterizedSql sql, SelectColumns columns, boolean withLocation, IContext context)
      throws InvalidQueryException
  {
    if(columns != null)
    {
      for(int sc = 0; sc < columns.size(); sc++)
      {
        SelectColumn column = columns.get( sc );
        if(!column.equals( columns.get( 0 ) ))
        {
          appendSeparator( sql );
        }
        appendColumn(sql,column,withLocation,context);
      }
    }
  }

  protected void appendColumn(ParameterizedSql sql, SelectColumn column, boolean withLocation,IContext context) throws InvalidQueryException {
    // With withLocation set, locations go through appendLobAwareLocation, so LOB strings are cut with
    // dbms_lob.substr. Other columns render as expressions.
    if (!withLocation || !(column instanceof SelectorLocation)) {
      renderColumnExpression(context,sql, column);
    }
    else {
      appendLobAwareLocation(sql,(SelectorLocation)column);
    }
    if (column.getAlias() != null) {
      sql.append(' ');
      appendIdentifier(sql, column.getAlias());
    }
    else if(column instanceof SelectorLocation)
    {
      //Add an alias for two-part locations
      SelectorLocation location = (SelectorLocation)column;
      // A two-part location gets the alias <shortened last part>_<hash of full name>, and
      // appendColumnAlias and createColumnWriter compute the same string to refer to it. Example:
      // a location whose last part is "name" is aliased "name_" followed by the decimal hash code
      // of location.getName().
      if(location.size() == 2)
      {
        sql.append( " " );
        ParameterizedSql sw = new ParameterizedSql();
        sw.append( NameUtil.shortenName(location.get(1),getSettings().getMaxNameLength() - 12) );
        sw.append('_').append(location.getName().hashCode());
        appendIdentifier( sql, sw.toString() );
      }
    }

  }

  /**
   * Writes only the column names, comma separated, for the wrapper's middle select.
   */
  protected void appendColumnAliasList(ParameterizedSql sql, SelectColumns columns)
  {
    if(columns != null)
    {
      for(int sc = 0; sc < columns.size(); sc++)
      {
        SelectColumn column = columns.get( sc );
        if(sc > 0)
        {
          appendSeparator( sql );
        }
        appendColumnAlias( sql, column );
      }
    }
  }


  protected void appendColumnAlias(ParameterizedSql sql, SelectColumn column)
  {
    if(column.getAlias() != null)
    {
      appendIdentifier( sql, column.getAlias() );
    }
    else
    {
      // A location without alias is named as the inner select exposes it: one part as is, two
      // parts by the derived alias; locations of other sizes write nothing.
      if(column instanceof SelectorLocation)
      {
        SelectorLocation location = (SelectorLocation) column;
        switch(location.size())
        {
          case 1:
            appendIdentifier( sql, location.get( 0 ) );
            break;
          case 2:
            ParameterizedSql sw = new ParameterizedSql();
            sw.append( NameUtil.shortenName(location.get(1),getSettings().getMaxNameLength() - 12) );
            sw.append('_').append(location.getName().hashCode());
            appendIdentifier( sql, sw.toString() );
            break;
          default:
        }
      }
      else
      {
        throw new ConnectionBusRuntimeException(
          "There's a column which does not have an alias. Probably it's an " +
          "aggregate or another function. Specify an alias for this select column."
        );
      }
    }
  }


  /**
   * A union query may carry no select columns of its own; then the first member's columns are
   * used, since a union's result columns take their names from its first query. Returns null when
   * neither exists.
   */
  private SelectColumns getSelectColumnsOf(SelectQuery query)
  {
    SelectColumns columns = query.getSelectColumns();
    if ( columns == null && query.isUnion())
    {
      List selectQueries = query.getSelectQueries();
      if ( selectQueries != null && selectQueries.size() > 0 )
      {
        columns = ( (SelectQuery) selectQueries.get( 0 ) ).getSelectColumns();
      }

    }
    return columns;
  }

  /**
   * For LIKE on a location whose meta type is String or Enum, the column is wrapped in UPPER(...);
   * renderRightElement upper-cases the pattern, so together the match ignores case. The base
   * result is returned unchanged either way.
   */
  @Override
  protected boolean renderLeftElement(IContext context, ParameterizedSql sql, WhereTerm term)
      throws InvalidQueryException
  {
    //Case insensitive like (%...%)
    if (WhereTerm.WhereTermOperatorType.LIKE.equals(term.getWhereTermOperatorType())
        && term.getLeftElementField() instanceof SelectorLocation) {
      SelectorLocation selectorLocation = (SelectorLocation) term.getLeftElementField();
      IMetaPrimitive primitive = selectorLocation.getMetaPrimitive();
      if (primitive != null && (IMetaPrimitive.PrimitiveType.String == primitive.getType() ||
                                IMetaPrimitive.PrimitiveType.Enum == primitive.getType())) {
        sql.append("UPPER(");
        boolean b = super.renderLeftElement(context, sql, term);
        sql.append(')');
        return b;
      }
    }

    return super.renderLeftElement(context,sql, term);
  }
  /**
   * Upper-cases a string LIKE pattern, bound parameter or literal, before writing it. The value
   * objects are changed in place, so the term keeps the upper-cased value; rendering again gives
   * the same text because upper-casing twice changes nothing. Locale.ENGLISH keeps the result free
   * of locale rules such as the Turkish dotted and dotless i.
   */
  @Override
  protected void renderRightElement(IContext context, ParameterizedSql sql, WhereTerm term)
      throws InvalidQueryException
  {
    boolean isApplied = false;

    //Case insensitive like (%...%)
    if (WhereTerm.WhereTermOperatorType.LIKE.equals(term.getWhereTermOperatorType())) {
      // A parameter value that is not a String, including null, is left as is and falls through to
      // the base rendering.
      if (term.getRightElementField() instanceof ValueUnknown) {
        ValueUnknown valueUnknown = (ValueUnknown) term.getRightElementField();
        Object parameterValue = valueUnknown.getParameterValue();
        if (parameterValue instanceof String) {
          valueUnknown.setParameterValue(((String)parameterValue).toUpperCase(Locale.ENGLISH));
          appendValue(sql, valueUnknown);
          isApplied = true;
        }
      }
      else if (term.getRightElementField() instanceof ValueString) {
        ValueString valueString = (ValueString) term.getRightElementField();
        // A null literal is written without upper-casing.
        if (valueString.getValue() != null) {
          valueString.setValue(valueString.getValue().toUpperCase(Locale.ENGLISH));
        }
        appendValue(sql, valueString);
        isApplied = true;
      }
    }
    if(!isApplied) {
      super.renderRightElement( context, sql, term );
    }
  }

  /**
   * Runs on a buffer already holding the rendered select and finishes it: without paging it
   * appends ORDER BY; with paging it inserts the ROW_NUMBER prefix at position 0 and appends the
   * filter, so the wrapper surrounds all text rendered so far.
   */
  @Override
  public void renderOrderBy(IContext context, ParameterizedSql sql, SelectQuery query)
      throws InvalidQueryException
  {
    OrderByTerms orderByTerms = query.getOrderByTerms();
    // With no order terms there is nothing to append, but a paged query still gets the wrapper,
    // whose OVER clause then orders by the first select column.
    if(orderByTerms == null || orderByTerms.size() == 0)
    {
      if(query.getOffset() > 0 || query.getLimit() > 0)
      {
        ParameterizedSql paged = new ParameterizedSql();
        appendRowNumberWrapperStart( paged, query,context );
        sql.insert( 0, paged );
        appendRowNumberFilter( sql, query );
      }
      return;
    }
    if(query.getOffset() <= 0 && query.getLimit() <= 0)
    {
      appendOrderBy( sql, query.getOrderByTerms() );
      // Simple select (no limit, no offset)
      OrderByTerms orderByTermsToUse = orderByTerms;
      // For a union whose first member has order terms and is itself paged, each global term is
      // matched against the member's terms: an equal location is kept, and a member location of
      // more than one part whose last element equals the term's name is replaced by a column
      // position. Terms without a match are kept as they are.
      if(query.getSelectQueries() != null)
      {
        SelectQuery select = (SelectQuery) query.getSelectQueries().get( 0 );
        if(select.getOrderByTerms() != null)
        {
          if(select.getLimit() > 0 || select.getOffset() > 0)
          {
            orderByTermsToUse = new OrderByTerms();
            //Check in union query, if expected ORDER BY term is found in the first union sub query.
            //if it is -> add it for the global ORDER BY. If it is not found, add it as it is.
            for(OrderByTerm potentialTermToAdd : orderByTerms)
            {
              boolean complete = false;
              if(potentialTermToAdd.getField() instanceof SelectorLocation)
              {
                SelectorLocation location = (SelectorLocation) potentialTermToAdd.getField();
                for(OrderByTerm availableTerm : select.getOrderByTerms())
                {
                  if(availableTerm.getField() instanceof SelectorLocation)
                  {
                    SelectorLocation availableLocation = (SelectorLocation) availableTerm.getField();
                    if(location.equals( availableLocation ))
                    {
                      orderByTermsToUse.addTerm( potentialTermToAdd );
                      complete = true;
                      break;
                    }
                    if(availableLocation.size() > 1
                       && availableLocation.getLastElement().equals( location.getName()  ))
                    {
                      // The term is cloned so the caller's OrderByTerms keep their original field.
                      OrderByTerm clone = potentialTermToAdd.clone();
                      //In some union subqueries we need to add new column to SELECT list, to have proper ORDER BY
                      //and use it as ValueInt ORDER BY term.
                      ValueInt valueInt = new ValueInt( select.getSelectColumns().size() + 1 );
                      clone.setField( valueInt );
                      orderByTermsToUse.addTerm( clone );
                      complete = true;
                      break;
                    }
                  }
                }
              }
              //Simply add
              if(!complete)
              {
                orderByTermsToUse.addTerm( potentialTermToAdd );
              }
            }
          }
        }
      }

      renderOrderByTerms( context, sql, orderByTermsToUse );
    }
    else
    {
      // Complex query (with limit, with offset or both)
      ParameterizedSql wrappedInner = new ParameterizedSql();
      // The inner (wrapped) sql
      appendRowNumberWrapperStart( wrappedInner, query, context );

      // The prefix is rendered into its own buffer and inserted at the front, because the select
      // text is already in sql; the filter is then appended at the end.
      sql.insert( 0, wrappedInner );
      // Append the rest of the original sql
      appendRowNumberFilter( sql, query );
    }
  }

  @Override
  public void renderUnionMember(IContext context, ParameterizedSql sql, SelectQuery query)
      throws InvalidQueryException
  {
    // Subqueries also go through renderSelect, so a paged subquery gets its own ROW_NUMBER wrapper.
    renderSelect( context, sql, query );
  }

  /**
   * "nextvalue" renders as "<sequence>".NEXTVAL, with the sequence name taken as written from the
   * first argument, which must be a ValueString or a ClassCastException follows. Other functions
   * use the base rendering.
   */
  @Override
  protected void renderFunction(IContext context, ParameterizedSql sql, ExtendedFunction function)
      throws InvalidQueryException
  {
    if("nextvalue".equals( function.getFunctionName() ))
    {
      sql.append( "\"" );
      sql.append( ( (ValueString) function.getSelectColumnsIterator().next() ).getValue() );
      sql.append( "\".NEXTVAL" );
    }
    else
    {
      super.renderFunction( context, sql, function );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void renderSubstring(IContext context, ParameterizedSql sql, ExtendedFunction function)
      throws InvalidQueryException
  {
    // Only the first two arguments are used: the string and a length. Oracle treats a start
    // position of 0 as 1, so SUBSTR(s, 0, n) returns the first n characters. Example: length 3 on
    // "abcdef" gives "abc".
    sql.append( "SUBSTR(" );
    ListIterator cit = function.getSelectColumnsIterator();
    SelectColumn column1 = (SelectColumn) cit.next();
    SelectColumn column2 = (SelectColumn) cit.next();
    renderColumnExpression( context, sql, column1 );
    sql.append( ", 0, " );
    renderColumnExpression( context, sql, column2 );
    sql.append( ')' );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void renderColumnGroup(IContext context, ParameterizedSql sql, SelectColumnGroup group)
      throws InvalidQueryException
  {
    // The operator is read from the second group member, which holds the operator joining it to
    // the first. Groups with fewer than two members or no operator there use the base rendering.
    if((group.getColumns().size() > 1) &&
       ((SelectColumn) group.getColumns().get( 1 )).getOperatorType() != null)
    {
      SelectColumn.OperatorType operatorType = ( (SelectColumn) group.getColumns().get( 1 ) ).getOperatorType();
      if(SelectColumn.OperatorType.BITAND.equals( operatorType ) || SelectColumn.OperatorType.BITOR.equals(
        operatorType ))
      {
        if(group.getColumns().size() > 2)
        {
          throw new InvalidQueryException( "Only two parameters supported" + " for bitwise functions." );
        }

        // Oracle has BITAND but no bitwise OR function, so OR is built as a + b - BITAND(a, b).
        // Example: 5 OR 3 is 5 + 3 - BITAND(5, 3) = 8 - 1 = 7.
        if(SelectColumn.OperatorType.BITOR.equals( operatorType ))
        {
          renderGroupByColumn( context, sql, (SelectColumn) group.getColumns().get( 0 ) );
          sql.append( " + " );
          renderGroupByColumn( context, sql, (SelectColumn) group.getColumns().get( 1 ) );
          sql.append( " - " );
        }
        sql.append( "BITAND(" );
        renderGroupByColumn( context, sql, (SelectColumn) group.getColumns().get( 0 ) );
        sql.append( ", " );
        renderGroupByColumn( context, sql, (SelectColumn) group.getColumns().get( 1 ) );
        sql.append( ')' );
      }
      else if(SelectColumn.OperatorType.MODULO.equals( operatorType ))
      {
        // The first two members go into Oracle's MOD function; members from the third on are
        // appended through renderGroupMember, and the outer parentheses keep the whole expression
        // one term.
        int size = group.getColumns().size();
        if(size > 2)
        {
          sql.append( '(' );
        }
        sql.append( "MOD" );
        sql.append( '(' );
        renderGroupByColumn( context, sql, (SelectColumn) group.getColumns().get( 0 ) );
        sql.append( ", " );
        renderGroupByColumn( context, sql, (SelectColumn) group.getColumns().get( 1 ) );
        sql.append( ')' );
        for(int i = 2; i < size; i++)
        {
          renderGroupMember( context, sql, (SelectColumn) group.getColumns().get( i ), false, false );
        }
        if(size > 2)
        {
          sql.append( ')' );
        }
      }
      else
      {
        super.renderColumnGroup( context, sql, group );
      }
    }
    else
    {
      super.renderColumnGroup( context, sql, group );
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected void renderDatePart(IContext context,ParameterizedSql sql, DatePartType part, SelectColumn selectColumn)
      throws InvalidQueryException
  {
    // Parts that EXTRACT supports use it; quarter, day of year, week, weekday and millisecond are
    // read with TO_CHAR format elements and cast to number. Every variant first shifts the value
    // into the session time zone through appendTimezoneOffset.
    switch( part )
    {
      case YEAR:
        appendExtract( sql, "YEAR", selectColumn, context );
        break;
      case QUARTER:
        appendToCharCast( sql, "Q", selectColumn, context );
        break;
      case MONTH:
        appendExtract( sql, "MONTH", selectColumn, context );
        break;
      case DAYOFYEAR:
        appendToCharCast( sql, "DDD", selectColumn, context );
        break;
      case DAY:
        appendExtract( sql, "DAY", selectColumn, context );
        break;
      case WEEK:
        appendToCharCast( sql, "WW", selectColumn, context );
        break;
      case WEEKDAY:
        // MOD(D, 7) + 1 rotates the TO_CHAR day number by one: a D value of 7 becomes 1 and a
        // value of 1 becomes 2.
        sql.append( "MOD(" );
        appendToCharCast( sql, "D", selectColumn, context );
        sql.append( ", 7) + 1" );
        break;
      case HOUR:
        appendExtract( sql, "HOUR", selectColumn, context );
        break;
      case MINUTE:
        appendExtract( sql, "MINUTE", selectColumn, context );
        break;
      case SECOND:
        // Round the seconds down to a whole number.
        sql.append( "floor(" );
        // EXTRACT(SECOND ...) on a timestamp keeps the fraction, such as 12.345, which floor turns
        // into 12.
        appendExtract( sql, "SECOND", selectColumn, context );
        sql.append( ')' );
        break;
      case MILLISECOND:
        // FF3 formats fractional seconds as three digits, so 12.345 seconds gives "345" and then
        // 345.
        appendToCharCast( sql, "FF3", selectColumn, context );
        break;
    }
  }

  /**
   * Writes EXTRACT(<what> FROM <shifted value>).
   */
  private void appendExtract(ParameterizedSql sql, String what, SelectColumn selectColumn, IContext context)
      throws InvalidQueryException
  {
    sql.append( "EXTRACT(" );
    sql.append( what );
    sql.append( " FROM " );
    appendTimezoneOffset( sql, selectColumn, context );
    sql.append( ')' );
  }

  /**
   * Writes CAST(TO_CHAR(<shifted value>, '<format>') AS number(10)) so the formatted text becomes
   * a number. Example: a day-of-year text "045" becomes 45.
   */
  private void appendToCharCast(ParameterizedSql sql, String what, SelectColumn selectColumn,IContext context)
      throws InvalidQueryException
  {
    sql.append( "CAST(" );
    sql.append( "TO_CHAR(" );
    appendTimezoneOffset( sql, selectColumn, context );
    sql.append( ", '" ).append( what ).append( "'" );
    sql.append( ") AS number(10))" );
  }

  /**
   * Adds the session time zone's offset to the column value: FROM_TZ reads the value as a time in
   * that zone, EXTRACT takes the offset's hour and minute parts, and NUMTODSINTERVAL turns each
   * into an interval. Example: a zone whose offset at that time is +05:30 adds 5 hours and 30
   * minutes.
   */
  private void appendTimezoneOffset(ParameterizedSql sql, SelectColumn selectColumn, IContext context) throws InvalidQueryException {
    String timezone = TimeZoneUtil.getSessionTimeZone(context).getID();

    renderColumnExpression( context, sql, selectColumn );
    sql.append( " + NUMTODSINTERVAL(" );
    sql.append( "EXTRACT(" );
    sql.append( "TIMEZONE_HOUR FROM " );
    sql.append( "FROM_TZ(" );
    renderColumnExpression( context, sql, selectColumn );
    sql.append( ", '" ).append( timezone ).append( "'" );
    sql.append( ")" );
    sql.append( ")" );
    sql.append( ", 'HOUR'" );
    sql.append( ")" );

    sql.append( " + NUMTODSINTERVAL(" );
    sql.append( "EXTRACT(" );
    sql.append( "TIMEZONE_MINUTE FROM " );
    sql.append( "FROM_TZ(" );
    renderColumnExpression( context, sql, selectColumn );
    sql.append( ", '" ).append( timezone ).append( "'" );
    sql.append( ")" );
    sql.append( ")" );
    sql.append( ", 'MINUTE'" );
    sql.append( ")" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void renderDateDiff(IContext context, ParameterizedSql sql, DatePartType part,
                                SelectColumn startDate, SelectColumn endDate)
      throws InvalidQueryException
  {
    // Coarse parts combine the year difference with the difference of the part values from
    // renderDatePart. Example for MONTH: year values 1 apart and month values 2 at the end and 11
    // at the start give (1) * 12 + (2 - 11) = 3. DAY, DAYOFYEAR, WEEKDAY, HOUR, MINUTE and SECOND
    // read the raw difference instead and set append to false.
    boolean append = true;
    switch (part) {
      case YEAR:
        // DEFAULT
        break;
      case QUARTER:
        sql.append('(');
        renderDateDiff(context, sql, DatePartType.YEAR, startDate, endDate);
        sql.append(')');
        sql.append(" * 4");
        sql.append(" + ");
        break;
      case MONTH:
        sql.append('(');
        renderDateDiff(context, sql, DatePartType.YEAR, startDate, endDate);
        sql.append(')');
        sql.append(" * 12");
        sql.append(" + ");
        break;
      case DAYOFYEAR:
      case DAY:
      case WEEKDAY:
        // Subtracting two timestamps gives a day-to-second interval, and EXTRACT(DAY ...) takes
        // its whole days; these values are not shifted into the session time zone. Example: a
        // difference of 2 days 20 hours gives 2.
        sql.append("EXTRACT(DAY FROM ");
        renderColumnExpression(context, sql, endDate);
        sql.append(" - ");
        renderColumnExpression(context, sql, startDate);
        sql.append(')');
        append = false;
        break;
      case WEEK:
          // Whole weeks between the two dates' TRUNC to year, plus the difference of the
          // week-of-year values appended after the " + ".
          ExtendedFunction startYear = new ExtendedFunction("TRUNC");
          startYear.addItem(startDate);
          startYear.addItem(", 'YEAR'");

          ExtendedFunction endYear = new ExtendedFunction("TRUNC");
          endYear.addItem(endDate);
          endYear.addItem(", 'YEAR'");

          sql.append("CAST((");
          renderColumnExpression(context, sql, endYear);
          sql.append(" - ");
          renderColumnExpression(context, sql, startYear);
          sql.append(") / 7 AS number(10))");

          sql.append(" + ");
          break;
      case HOUR:
        // Multiplying the interval by 24 makes its day field count hours. Example: 3 hours 30
        // minutes times 24 is 3 days 12 hours, giving 3; MINUTE and SECOND use 1440 and 86400 the
        // same way.
        sql.append("EXTRACT(DAY FROM ");
        sql.append('(');
        renderColumnExpression(context, sql, endDate);
        sql.append(" - ");
        renderColumnExpression(context, sql, startDate);
        sql.append(')');
        sql.append(" * 24)");
        append = false;
        break;
      case MINUTE:
        sql.append("EXTRACT(DAY FROM ");
        sql.append('(');
        renderColumnExpression(context, sql, endDate);
        sql.append(" - ");
        renderColumnExpression(context, sql, startDate);
        sql.append(')');
        sql.append(" * 1440)");
        append = false;
        break;
      case SECOND:
        sql.append("EXTRACT(DAY FROM ");
        sql.append('(');
        renderColumnExpression(context, sql, endDate);
        sql.append(" - ");
        renderColumnExpression(context, sql, startDate);
        sql.append(')');
        sql.append(" * 86400)");
        append = false;
        break;
      case MILLISECOND:
        sql.append('(');
        // Milliseconds are the whole-second difference times 1000 plus the difference of the FF3
        // values. Example: 2.8 seconds apart with millisecond values 900 at the end and 100 at the
        // start gives 2 * 1000 + (900 - 100) = 2800.
        renderDateDiff(context, sql, DatePartType.SECOND, startDate, endDate);
        sql.append(')');
        sql.append(" * 1000");
        sql.append(" + ");
        break;
    }
    // For YEAR, QUARTER, MONTH, WEEK and MILLISECOND the part difference, end minus start,
    // completes the expression here; for YEAR it is the whole result.
    if(append)
    {
      renderDatePart(context, sql, part, endDate);
      sql.append(" - ");
      renderDatePart(context, sql, part, startDate);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void renderCase(IContext context, ParameterizedSql sql, CaseExpr selectColumn)
      throws InvalidQueryException
  {
    // A simple CASE compares each WHEN value with the switch expression; string WHEN values,
    // literals or String-typed parameters, are wrapped in TO_NCHAR so they are national character
    // strings like nvarchar2 values. A searched CASE needs conditions, so a bare boolean WHEN
    // value is turned into an equality against true.
    if(selectColumn.getSwitchExpr() != null)
    {
      sql.append( "CASE" );
      if(selectColumn.getSwitchExpr() != null)
      {
        renderColumnExpression( context, (ParameterizedSql) sql.append( ' ' ), selectColumn.getSwitchExpr() );
      }

      Iterator itr = selectColumn.getWhenClauses().iterator();
      while(itr.hasNext())
      {
        CaseExpr.WhenClause when = (CaseExpr.WhenClause) itr.next();
        SelectColumn whenExpr = when.getWhenExpr();
        if(whenExpr instanceof ValueUnknown)
        {
          if( ( (ValueUnknown) whenExpr ).getPrimitiveType() == IMetaPrimitive.PrimitiveType.String) {
            ExtendedFunction function = new ExtendedFunction("TO_NCHAR");
            function.addItem(whenExpr);
            whenExpr = function;
          }
        }
        else if (whenExpr instanceof ValueString)
        {
          ExtendedFunction function = new ExtendedFunction("TO_NCHAR");
          function.addItem(whenExpr);
          whenExpr = function;
        }

        renderColumnExpression( context, (ParameterizedSql) sql.append( " WHEN " ), whenExpr );
        renderColumnExpression( context, (ParameterizedSql) sql.append( " THEN " ), when.getThenExpr() );
      }

      if(selectColumn.getElseExpr() != null)
      {
        renderColumnExpression( context, (ParameterizedSql) sql.append( " ELSE " ), selectColumn.getElseExpr() );
      }

      sql.append( " END" );
    }
    else
    {
      sql.append( "CASE" );

      Iterator itr = selectColumn.getWhenClauses().iterator();
      while(itr.hasNext())
      {
        CaseExpr.WhenClause when = (CaseExpr.WhenClause) itr.next();
        SelectColumn whenExpr = when.getWhenExpr();
        if(whenExpr instanceof ValueBoolean)
        {
          // Example: WHEN <flag> becomes a WhereTerm rendering <flag> = true, with booleans
          // written as 1 and 0 by appendBoolean.
          WhereTerm boolExpr = new WhereTerm( WhereTerm.WhereTermOperatorType.EQUAL );
          boolExpr.setOperatorType( whenExpr.getOperatorType() );
          boolExpr.setLeftElementField( whenExpr );
          boolExpr.setRightElementField( ValueBoolean.getInstanceTrue() );
          whenExpr = boolExpr;
        }

        renderColumnExpression( context, (ParameterizedSql) sql.append( " WHEN " ), whenExpr );
        renderColumnExpression( context, (ParameterizedSql) sql.append( " THEN " ), when.getThenExpr() );
      }

      if(selectColumn.getElseExpr() != null)
      {
        renderColumnExpression( context, (ParameterizedSql) sql.append( " ELSE " ), selectColumn.getElseExpr() );
      }

      sql.append( " END" );
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected void appendDataType(ParameterizedSql sql, DataType dataType)
  {
    // Maps model types to the Oracle types used in casts: booleans are number(1) holding 0 or 1,
    // matching appendBoolean, and DATETIME is TIMESTAMP(3), three fractional digits as written by
    // appendDate. A type not listed writes nothing.
    switch(dataType)
    {
      case BOOLEAN:
        sql.append( "number(1)" );
        break;

      case DATETIME:
        sql.append( "TIMESTAMP(3)" );
        break;

      case FLOAT:
        sql.append( "binary_double" );
        break;

      case INTEGER:
        sql.append( "number(11)" );
        break;

      case LONG:
        sql.append( "number(20)" );
        break;

      case STRING:
        //Always use nvarchar2 instead of varchar2 as
        //Code as argument of TO_NCHAR string should be able to compare with nvarchar
        sql.append( "nvarchar2(" + MAX_VARCHAR_LENGTH + ")" );
        break;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void appendBoolean(ParameterizedSql sql, ValueBoolean val)
  {
    // Booleans are written as 1 and 0, the values of the number(1) type appendDataType uses.
    sql.append( val.getValue() ? 1 : 0 );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void appendDate(ParameterizedSql sql, ValueDate val)
  {
    // A new formatter is built per call because SimpleDateFormat is not thread-safe. It uses the
    // JVM default time zone and writes milliseconds.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    // The output has the form timestamp'yyyy-MM-dd HH:mm:ss.SSS', an ANSI timestamp literal whose
    // milliseconds match TIMESTAMP(3).
    sql.append(String.format("timestamp'%s'", sdf.format(val.getValue())));
  }

  /**{@inheritDoc} */
  @Override
  protected void renderAggregate(IContext context, ParameterizedSql sql, AggregateExpr aggregateExpr)
      throws InvalidQueryException
  {
    // MIN or MAX over a boolean casts the value to number(11), aggregates, then casts back to
    // number(1), as in CAST(MAX(CAST(x AS number(11))) AS number(1)); with values 0 and 1, MAX
    // gives 1 and MIN gives 0. DISTINCT is kept when the expression asks for it, and other
    // aggregates use the base rendering.
    if(IMetaPrimitive.PrimitiveType.Boolean.equals(aggregateExpr.getExpr().getPrimitiveType())
       && (AggregateExpr.AggregateFunction.MIN.equals(aggregateExpr.getAggregateFunction()) ||
           AggregateExpr.AggregateFunction.MAX.equals(aggregateExpr.getAggregateFunction())
      ))
    {
      sql.append( "CAST(" );
      sql.append( aggregateExpr.getAggregateFunction().toString() );
      sql.append( '(' );
      if(aggregateExpr.mustDistinctAggregate())
      {
        sql.append( "DISTINCT " );
      }
      sql.append( "CAST(" );
      renderColumnExpression(context,sql, aggregateExpr.getExpr() );
      sql.append( " AS " );
      appendDataType( sql, DataType.INTEGER );
      sql.append( ")" );
      sql.append( ") AS " );
      appendDataType( sql, DataType.BOOLEAN );
      sql.append( ')' );
    }
    else
    {
      super.renderAggregate( context, sql, aggregateExpr );
    }
  }

  /**
   * Used for unwrapped queries, where columns are still in scope: a column with a non-empty alias
   * is written by alias, any other column as its full expression. Long string locations are
   * wrapped in dbms_lob.substr because Oracle cannot sort LOB values.
   */
  @Override
  protected void renderOrderByTerms(IContext context, ParameterizedSql sql, OrderByTerms orderByTerms, boolean reverseOrderBy)
      throws InvalidQueryException
  {
    renderOrderByList( context, sql, new SelectColumnRenderer() {
      // used to write "aliases" in the order by clauses of the not wrapped
      // non paging query

      @Override
      public void renderColumn(IContext context, ParameterizedSql sql, SelectColumn column) throws InvalidQueryException {
        //In case of large columns it's needed to use dbms_lob.substr
        boolean isLob = false;
        if (column instanceof SelectorLocation) {
          SelectorLocation selectorLocation = (SelectorLocation) column;
          isLob = isLobLocation(selectorLocation);
        }

        if (isLob) {
          sql.append("dbms_lob.substr(");
        }

        if (column.getAlias() != null && !column.getAlias().equals( "" ))
        {
          appendIdentifier( sql, column.getAlias() );
        }
        else
        {
          renderColumnExpression( context, sql, column );
        }

        if (isLob) {
          sql.append(')');
        }
      }
    }, orderByTerms, reverseOrderBy );
  }


  /*
   * Appends the columns followed by their aliases.
   */
  private void appendColumnsAliased(ParameterizedSql sql, SelectColumns selectColumns,IContext context)
      throws InvalidQueryException
  {
    // withAsKeyword false writes "expr alias" without AS.
    appendColumnsList( sql, selectColumns, false,context );
  }

  private void appendColumnsList(ParameterizedSql sql, SelectColumns selectColumns, boolean withAsKeyword, IContext context)
      throws InvalidQueryException
  {
    // A null or empty list writes nothing; separators go only between columns.
    if(selectColumns != null && selectColumns.size() > 0)
    {
      SelectColumn selectColumn = selectColumns.get( 0 );
      appendColumnWithAlias( sql, selectColumn, withAsKeyword,context );
      for(int sc = 1; sc < selectColumns.size(); sc++)
      {
        appendSeparator( sql );
        selectColumn = selectColumns.get( sc );
        appendColumnWithAlias( sql, selectColumn, withAsKeyword,context );
      }
    }
  }

  /**
   * Non-location columns render as expressions and locations go through appendLobAwareLocation; an
   * empty alias counts as none, so no alias is written.
   */
  private void appendColumnWithAlias(ParameterizedSql sql, SelectColumn selectColumn, boolean withAsKeyword, IContext context)
      throws InvalidQueryException
  {
    //In case of long values select column-by-column with dbms_lob.substr on long values
    if (!(selectColumn instanceof SelectorLocation)) {
      renderColumnExpression(context,sql, selectColumn);
    }
    else {
      appendLobAwareLocation(sql,(SelectorLocation)selectColumn);
    }
    String alias = selectColumn.getAlias();
    if(alias != null && !alias.equals( "" ))
    {
      sql.append( " " );
      if (withAsKeyword) sql.append( "AS " );
      appendIdentifier( sql, selectColumn.getAlias() );
    }
  }

  /**
   * Wraps the location in dbms_lob.substr when isLobLocation is true, turning the value into a
   * string that DISTINCT and sorting accept.
   */
  private void appendLobAwareLocation(ParameterizedSql sql, SelectorLocation selectColumn) {
    if (isLobLocation(selectColumn)) {
      sql.append("dbms_lob.substr(");
      appendLocation(sql, selectColumn );
      sql.append(')');
    }
    else {
      appendLocation(sql, selectColumn );
    }
  }

  /**
   * From the column metadata can be derived these column can have LOB values.
   *
   * @param sw SelectorLocation
   * @return true if it can have LOB values, false otherwise.
   */
  private boolean isLobLocation(SelectorLocation sw) {
    // A String primitive counts as LOB when its length is 0 or above MAX_VARCHAR_LENGTH. Example:
    // lengths 4000 and 0 are LOB, length 2000 is not; missing metadata or another type never is.
    IMetaPrimitive primitive = sw.getMetaPrimitive();
    return primitive != null && IMetaPrimitive.PrimitiveType.String.equals(primitive.getType()) &&
           (primitive.getLength() == 0 || primitive.getLength() > MAX_VARCHAR_LENGTH);
  }
}
