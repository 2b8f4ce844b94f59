/*
 * Renders the query model as SQL Server SQL, with bracket quoting and "+" concatenation.
 * renderQueryPart chooses one of three paths. A bare COUNT of id on one table becomes a sum over
 * sys.partitions. A positive offset becomes a ROW_NUMBER wrapper. Anything else becomes a plain
 * select with TOP for the limit. The wrapper is assembled in a fixed order by renderPagedSelect,
 * renderSelect and appendRowNumberFilter. renderQueryTail reuses these pieces by inserting the
 * opening before SQL already written. The overrides adapt functions, dates, CASE, booleans and
 * aggregates to SQL Server.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang3.SystemUtils;

public class MsSqlQueryRenderer extends AbstractSqlRenderer {

  /**
   * Shared by every instance and changed only through setTimeZoneConversion. When true, date parts
   * and date differences pass through the database function named by TO_LOCAL_DATE_TIME.
   */
  private static boolean timeZoneConversionEnabled = false;
  public MsSqlQueryRenderer(SqlNameMapper sqlNameMapper) {
    // Brackets quote identifiers and "+" joins strings, as SQL Server expects.
    super( '[', ']', sqlNameMapper );
    setConcatOperator( "+" );
  }

  @Override
  public void renderQueryPart( IContext context, SqlBuilder sql, QueryExpression query ) throws InvalidQueryException {
    // When the count shortcut applies, it has already written the complete statement, so nothing
    // else may be appended.
    if ( isCountQuery( sql, query ) )
      return;

    // An offset of 0 or below never uses the ROW_NUMBER wrapper; a limit on its own is handled by
    // TOP in renderSelect.
    final boolean usePaging = query.getOffset() > 0;
    if ( usePaging ) {
      renderPagedQuery( sql, query, context );
    } else {
      final OrderBy orderBy = query.getOrderBy();
      renderSelect( sql, query, orderBy != null && orderBy.size() > 0, false, true, context );
    }
  }

  private boolean isCountQuery( SqlBuilder builder, QueryExpression query ) {
    boolean isOptimized = false;
    
    // Only a bare query qualifies: one selected expression, no offset or limit, and no joins,
    // grouping or filter. The shortcut yields the row count of the whole table.
    if ( query.getColumns().size() == 1 && 
         query.getOffset() <= 0 &&
         query.getLimit() <= 0 &&
         query.getJoins() == null &&
         query.getGroupBy() == null &&
         query.getWhere() == null ) {

      Expression expr = query.getColumns().get( 0 );
      if ( expr instanceof AggregateExpression ) {
        AggregateExpression aggr = ( AggregateExpression )expr;

        // Only a COUNT on the "id" column qualifies, distinct or not, since id is never null.
        if ( aggr.getExpression() instanceof SelectColumn &&
             AggregateExpression.AggregateType.COUNT.equals( aggr.getType() ) &&
             aggr.getExpression() instanceof SelectColumn &&
             "id".equalsIgnoreCase( ((SelectColumn) aggr.getExpression()).getFullName() ) ) {

          SelectItemList items = query.getFrom();
          if ( items.getItems().size() == 1 ) {
            NamedItem item = items.getItems().get( 0 );
            // In sys.partitions, index_id 0 is the heap and 1 is the clustered index, so index_id
            // < 2 counts each row once. SUM adds the rows of all partitions. The table is matched
            // by its full name through OBJECT_NAME.
            if ( item instanceof TableName ) {
              // use a system view for count query
              /* select SUM(rows) from sys.partitions
                   where index_id < 2
                   AND OBJECT_NAME(object_id) = 'TABLE'
                   group by object_id
               */

              builder.append( "SELECT SUM(rows)" ).append( SystemUtils.LINE_SEPARATOR );
              builder.append( "FROM sys.partitions " ).append( SystemUtils.LINE_SEPARATOR );
              builder.append( "WHERE index_id < 2 " ).append( SystemUtils.LINE_SEPARATOR );
              builder.append( "AND OBJECT_NAME(object_id) = '" );
              builder.append( ((TableName) item).getFullName() );
              builder.append( "' GROUP BY object_id " );
              isOptimized = true;
            }
          }
        }
      }
    }

    return isOptimized;
  }

  /**
   * addOrderBy appends ORDER BY at the end, and expandAliases writes each column with its output
   * name so an enclosing select can refer to it. addTopClause allows TOP; a limit of 10 gives
   * "SELECT TOP (10) …".
   */
  private void renderSelect( SqlBuilder sql, QueryExpression query, boolean addOrderBy, boolean expandAliases, boolean addTopClause, IContext context )
      throws InvalidQueryException {

    writeSelectKeyword( sql, query.isDistinct() );

    if ( addTopClause && query.getLimit() > 0 )
      sql.append( "TOP (" ).append( query.getLimit() ).append( ") " );

    if ( expandAliases ) {
      renderExpressions( sql, query.getColumns(), context );
    } else {
      writeColumns( context, sql, query.getColumns() );
    }

    // expression in ORDER BY should be visible for SELECT DISTINCT statement
    if ( expandAliases || ( query.isDistinct() && addTopClause ) ) {
      final OrderBy orderBy = query.getOrderBy();

      if ( orderBy != null && orderBy.size() > 0 ) {
        ExpressionList orderColumns = null;
        final ExpressionList columns = query.getColumns();

        // Besides the DISTINCT case, the paged inner select also needs these items, so that the
        // outer ROW_NUMBER ordering can name them. Items already selected are skipped so they are
        // not listed twice.
        for ( OrderItem item : query.getOrderBy() ) {
          Expression expr = item.getExpression();
          if ( !columns.contains( expr ) ) {
            if ( orderColumns == null )
              orderColumns = new ExpressionList();

            // An unaliased subquery is copied and aliased "o" plus the original expression's hash
            // code. The paged ORDER BY writer builds the same name from the same order expression,
            // so both sides match. The original order item keeps no alias.
            if ( expr instanceof SubQuery && expr.getAlias() == null ) {
              SubQuery subQuery = new SubQuery( ((SubQuery) expr).getQuery() );
              subQuery.setOperator( expr.getOperator() );
              subQuery.setAlias( "o" + expr.hashCode() );
              expr = subQuery;
            }

            orderColumns.add( expr );
          }
        }

        if ( orderColumns != null ) {
          writeColumnSeparator( sql );
          if ( expandAliases ) {
            renderExpressions( sql, orderColumns, context );
          } else {
            writeColumns( context, sql, orderColumns );
          }
        }
      }
    }

    writeFromClause( context, sql, query.getFrom() );
    writeJoins( context, sql, query.getJoins() );

    writeWhereClause( sql, query.getWhere() );
    writeConjunction( context, sql, query.getWhere() );
    writeGroupBy( sql, query.getGroupBy() );
    writeGroupByItems( context, sql, query.getGroupBy() );
    writeHavingClause( sql, query.getHaving() );
    writeConjunction( context, sql, query.getHaving() );

    // Paged inner selects pass false, because the ordering is applied by ROW_NUMBER in the
    // enclosing query.
    if ( addOrderBy ) {
      writeOrderBy( sql, query.getOrderBy() );
      writeOrderItems( context, sql, query.getOrderBy() );
    }
  }

  /**
   * Writes "SELECT * FROM (SELECT <names>, ROW_NUMBER() OVER (ORDER BY …) AS _ROWNUMBER FROM (".
   * Two parentheses are left open for the inner query and appendRowNumberFilter. The names come
   * from renderSelectList, so they must equal the names renderExpression gives in the inner
   * select.
   */
  private void renderPagedSelect( final SqlBuilder sql, final QueryExpression query, IContext context ) throws InvalidQueryException {
    sql.append( "SELECT * FROM (" );
    writeSelectKeyword( sql, false );

    // select all columns from subquery and append rownumber calculation
    final ExpressionList columns = getSelectExpressions( query );
    renderSelectList( sql, columns );

    sql.append( ", ROW_NUMBER() OVER (");

    OrderBy orderBy = query.getOrderBy();
    // ROW_NUMBER needs an ORDER BY, so without one the first selected expression is used. It is
    // ordered by its alias, or by table$column for a two-part column; Orders.id becomes Orders$id.
    // Any other unaliased expression throws.
    if ( orderBy == null || orderBy.size() == 0 ) {
      orderBy = new OrderBy();

      final Expression expr = columns.get( 0 );
      final SelectColumn column;
      if ( expr.getAlias() != null && !expr.getAlias().equals( "" ) ) {
        column = new SelectColumn( expr.getAlias() );
      } else if ( expr instanceof SelectColumn ) {
        SelectColumn orig = (SelectColumn) expr;
        column = new SelectColumn( orig.getColumnCount() == 2 ? orig.getColumn( 0 ) + '$' + orig.getColumn( 1 ) : orig.getFullName() );
      } else
        throw new ConnectionBusRuntimeException( "Limiting results in SQL Server isn't supported for this type union queries." );

      orderBy.addItem( new OrderItem( column ) );
    }

    writeOrderBy( sql, orderBy );
    // The outer select sees only the inner select's output names. Each order item is therefore
    // written as its alias, its column name, table$column, or the "o" plus hash code alias given
    // to subqueries.
    writeOrderItemsUsing( context, sql, new ExpressionWriter() {
      @Override
      public void writeExpression( IContext context, SqlBuilder sql, Expression expr ) throws InvalidQueryException {
        if ( expr.getAlias() != null && !expr.getAlias().equals( "" ) ) {
          writeIdentifier( sql, expr.getAlias() );
        }
        else if ( expr instanceof SelectColumn ) {
          SelectColumn column = (SelectColumn)expr;
          switch ( column.getColumnCount() ) {
            case 1:
              writeIdentifier( sql, column.getColumn( 0 ) );
              break;

            case 2:
              writeIdentifier( sql, column.getColumn( 0 ) + '$' + column.getColumn( 1 ) );
              break;
          }
        }
        else if ( expr instanceof SubQuery ) {
          writeIdentifier( sql, "o" + expr.hashCode() );
        }
        else
          throw new InvalidQueryException( "Unknown type of order by expression: '" + expr + "'" );
      }
    }, orderBy, false );

    sql.append( ") AS _ROWNUMBER " );
    sql.append( "FROM ("  );
  }

  /**
   * Closes the inner and numbering selects and filters on row numbers, which start at 1. Offset 20
   * with limit 10 gives "_ROWNUMBER >= 21 AND _ROWNUMBER < 31", which is rows 21 to 30.
   */
  private void appendRowNumberFilter( SqlBuilder sql, final QueryExpression query ) {
    // add paging
    sql.append( ") AS _T1) AS _T2 WHERE" );

    final long offset = query.getOffset();
    final long limit = query.getLimit();
    if ( query.getOffset() > 0 ) {
      sql.append( " _ROWNUMBER >= " ).append( query.getOffset() + 1 );
      if ( limit > 0 ) {
        sql.append( " AND" );
      }
    }

    if ( limit > 0 ) {
      // With no positive offset, the upper bound starts from 0, so limit 10 alone gives
      // "_ROWNUMBER < 11".
      sql.append( " _ROWNUMBER < " ).append( ( offset < 0 ? 0 : offset ) + 1 + limit );
    }
  }

  /**
   * The three appends must run in this order, because each one closes or fills what the previous
   * one left open.
   */
  private void renderPagedQuery( final SqlBuilder sql, QueryExpression query, IContext context ) throws InvalidQueryException {
    renderPagedSelect( sql, query, context );

    renderSelect( sql, query, false, true, false, context );

    appendRowNumberFilter( sql, query );
  }

  protected void renderExpressions( SqlBuilder sql, ExpressionList list, IContext context ) throws InvalidQueryException {
    if ( list != null ) {
      for ( int i = 0; i < list.size(); i++ ) {
        Expression expr = list.get( i );
        // A separator is written before every item except the first.
        if ( i > 0 )
          writeColumnSeparator( sql );

        renderExpression( sql, expr, context );
      }
    }
  }

  /**
   * Writes the expression followed by its output name. An alias wins; otherwise a two-part column
   * gets table$column, so o.total is written as "o.total o$total", quoted by writeIdentifier.
   * Single-part columns keep their own name.
   */
  protected void renderExpression( SqlBuilder sql, Expression expr, IContext context ) throws InvalidQueryException {
    writeExpression( context, sql, expr );
    if ( expr.getAlias() != null && !expr.getAlias().equals( "" ) ) {
      sql.append( ' ' );
      writeIdentifier( sql, expr.getAlias() );
    }
    else if ( expr instanceof SelectColumn ) {
      SelectColumn column = (SelectColumn)expr;
      if ( column.getColumnCount() == 2 ) {
        sql.append( " " );
        writeIdentifier( sql, column.getColumn( 0 ) + '$' + column.getColumn( 1 ) );
      }
    }
  }

  /**
   * Writes only output names, with no expressions, for the outer select. The name rules must stay
   * in step with renderExpression.
   */
  protected void renderSelectList( final SqlBuilder sql, final ExpressionList list ) {
    if ( list != null ) {
      for( int i = 0; i < list.size(); i++ ) {
        final Expression expr = list.get( i );
        if ( i > 0 )
          writeColumnSeparator( sql );

        renderSelectItem( sql, expr );
      }
    }
  }

  protected void renderSelectItem( SqlBuilder sql, Expression expr ) {
    if ( expr.getAlias() != null && !expr.getAlias().equals( "" ) ) {
      writeIdentifier( sql, expr.getAlias() );
    }
    else if ( expr instanceof SelectColumn ) {
      SelectColumn column = (SelectColumn)expr;
      switch ( column.getColumnCount() ) {
        case 1:
          writeIdentifier( sql, column.getColumn( 0 ) );
          break;

        case 2:
          writeIdentifier( sql, column.getColumn( 0 ) + '$' + column.getColumn( 1 ) );
          break;
      }
    }
    else
      throw new ConnectionBusRuntimeException( "There's a column which does not have an alias. Probably it's an aggregate or another function. Specify an alias for this select column." );
  }

  /**
   * A union query without columns of its own uses the first subquery's columns; null is returned
   * when there are none.
   */
  private ExpressionList getSelectExpressions( QueryExpression query ) {
    ExpressionList sqlExprs = query.getColumns();
    if ( sqlExprs == null && query.isUnion() ) {
      List<QueryExpression> subQueries = query.getSubQueries();
      if ( subQueries != null && subQueries.size() > 0 )
        sqlExprs = ( subQueries.get( 0 ) ).getColumns();
    }

    return sqlExprs;
  }

  @Override
  public void renderQueryTail( IContext context, SqlBuilder sql, QueryExpression query )
      throws InvalidQueryException {
    // order by for paged and union queries
    final OrderBy orderBy = query.getOrderBy();
    // With an offset or limit, the SQL already in sql becomes the inner query. The paged opening
    // is inserted at position 0 and the row filter is appended. Otherwise only ORDER BY is added.
    if ( orderBy != null && orderBy.size() > 0 ) {
      if ( query.getOffset() > 0 || query.getLimit() > 0 ) {
        SqlBuilder s = new SqlBuilder();
        renderPagedSelect( s, query, context );
        sql.insert( 0, s );

        appendRowNumberFilter( sql, query );
      }
      else {
        writeOrderBy( sql, orderBy );
        writeOrderItems( context, sql, orderBy );
      }
    }
    // paged query without order by
    else if ( query.getOffset() > 0 || query.getLimit() > 0 ) {
      SqlBuilder s = new SqlBuilder();
      renderPagedSelect( s, query, context );
      sql.insert( 0, s );

      appendRowNumberFilter( sql, query );
    }
  }

  @Override
  public void renderUnionPart( IContext context, SqlBuilder sql, QueryExpression query ) throws InvalidQueryException {
    // SQL Server requires an alias on a derived table, hence "AS U1".
    sql.append( "SELECT * FROM (" );
    renderQueryPart( context, sql, query );
    sql.append( ") AS U1" );
  }

  @Override
  protected void writeFunction( IContext context, SqlBuilder sql, FunctionExpression function ) throws InvalidQueryException {
    if ( "nextvalue".equals( function.getFunctionName() ) ) {
      // Everything written so far is discarded, and the statement becomes a batch that runs
      // usp_nextsequencevalue and selects its result.
      sql.delete( 0, sql.length() );

      // call the sequence stored procedure and select the value it returns
      sql.append( "DECLARE @NewSeqVal bigint;" );
      sql.append( "EXECUTE @NewSeqVal = usp_nextsequencevalue @SeqName=N'" );
      // The first argument must be a StringLiteral holding the sequence name; any other type fails
      // the cast with a ClassCastException.
      sql.append( ((StringLiteral) function.expressionIterator().next()).getValue() );
      sql.append( "';");
      sql.append( "SELECT @NewSeqVal;" );
    }
    else
      super.writeFunction( context, sql, function );
  }

  @Override
  protected void writeListItem( IContext context, SqlBuilder sql, Expression expr, boolean useAlias, boolean writeAlias ) {
    // A BITAND or BITOR result is wrapped as CAST(expr AS bigint), since writeDataType maps LONG
    // to bigint. The cast takes over the operator of the wrapped expression.
    if ( Expression.Operator.BITAND.equals( expr.getOperator() ) || Expression.Operator.BITOR.equals( expr.getOperator() ) ) {
      FunctionExpression castExpr = new FunctionExpression( FunctionExpression.FunctionType.CAST );
      castExpr.addExpression( expr );

      // compile list item like CAST(res AS bigint)
      castExpr.setResultType( OqlDataType.LONG );
      castExpr.setOperator( expr.getOperator() );

      super.writeListItem( context, sql, castExpr, useAlias, writeAlias );
    }
    else
      super.writeListItem( context, sql, expr, useAlias, writeAlias );
  }

  public static final String TO_LOCAL_DATE_TIME = "mx_toLocalDateTime";

  /**
   * With conversion on, expr becomes "[dbo].[mx_toLocalDateTime](expr, 'UTC')" using the session
   * time zone's ID. With conversion off, expr is written unchanged.
   */
  private void renderLocalTimeExpression(SqlBuilder sql, Expression expr, IContext context) throws InvalidQueryException {
    if ( timeZoneConversionEnabled ) {
      sql.append( "[dbo].[" ).append( TO_LOCAL_DATE_TIME ).append( "](" );
    }
    writeExpression( context, sql, expr );
    if ( timeZoneConversionEnabled ) {
      String tz = TimeZoneUtil.getSessionTimeZone( context ).getID();
      writeColumnSeparator( sql );
      sql.append( " '" ).append( tz ).append( "')" );
    }
  }

  @Override
  protected void writeDatePartExpression(IContext context, SqlBuilder sql, DatePart part, Expression expr) throws InvalidQueryException {
    String p = getDatePartName( part );

    sql.append( "DATEPART(" )
        .append( p )
        .append( ", " );
    renderLocalTimeExpression(sql, expr, context);
    sql.append( ')' );
  }

  /**
   * Maps each date part to SQL Server's DATEPART name; a part not listed throws
   * InvalidQueryException.
   */
  private String getDatePartName(DatePart part) throws InvalidQueryException {
    String p = null;
        switch ( part ) {
        case YEAR:
          p = "year";
          break;

        case QUARTER:
          p = "quarter";
          break;

        case MONTH:
          p = "month";
          break;

        case DAYOFYEAR:
          p = "dayofyear";
          break;

        case DAY:
          p = "day";
          break;

        case WEEK:
          p = "week";
          break;

        case WEEKDAY:
          p = "weekday";
          break;

        case HOUR:
          p = "hour";
          break;

        case MINUTE:
          p = "minute";
          break;

        case SECOND:
          p = "second";
          break;

        case MILLISECOND:
          p = "millisecond";
          break;

        default:
          throw new InvalidQueryException( "Query contains an unknown date part definition: " + part );
      }
    return p;
  }
  @Override
  protected void writeDateDiffExpression( IContext context, SqlBuilder sql, DatePart part, Expression exprA, Expression exprB )
      throws InvalidQueryException {
    // Produces DATEDIFF(part, a, b). Both dates are converted to local time first when conversion
    // is on.
    String p = getDatePartName( part );

    sql.append( "DATEDIFF(" )
        .append( p )
        .append( ", " );
    renderLocalTimeExpression(sql, exprA, context);
    sql.append( ", " );
    renderLocalTimeExpression(sql, exprB, context);
    sql.append( ')' );
  }

  /*
   * Searched CASE: boolean literal conditions are written as comparisons with true.
   */
  @Override
  protected void writeCase( IContext context, SqlBuilder sql, CaseExpression expression )
      throws InvalidQueryException {
    // A simple CASE with an operand keeps the base rendering.
    if ( expression.getOperand() != null ) {
      super.writeCase( context, sql, expression );
    }
    else {
      sql.append( "CASE" );
      for ( CaseExpression.WhenClause clause : expression.getWhenClauses() ) {
        Expression when = clause.getWhen();
        // SQL Server does not accept a bit value as a WHEN condition. A boolean literal is
        // therefore compared with true, which writeBooleanLiteral renders as 1.
        if ( when instanceof BooleanLiteral ) {
          ComparisonCondition cmp = new ComparisonCondition( ComparisonCondition.ComparisonOperator.EQUAL );
          cmp.setOperator( when.getOperator() );
          cmp.setLeft( when );
          cmp.setRight( BooleanLiteral.getTrue() );
          when = cmp;
        }
        writeExpression( context, (SqlBuilder) sql.append( " WHEN " ), when );
        writeExpression( context, (SqlBuilder) sql.append( " THEN " ), clause.getThen() );
      }

      if ( expression.getElseExpression() != null )
        writeExpression( context, (SqlBuilder) sql.append( " ELSE " ), expression.getElseExpression() );

      sql.append( " END" );
    }
  }

  @Override
  protected void writeDataType(SqlBuilder sql, OqlDataType dataType) {
    // Data types other than these six write nothing.
    switch ( dataType ) {
      case DATETIME:
        sql.append( "datetime" );
        break;
      case BOOLEAN:
        sql.append( "bit" );
        break;
      case FLOAT:
        sql.append( "float" );
        break;
      case INTEGER:
        sql.append( "int" );
        break;
      case LONG:
        sql.append( "bigint" );
        break;
      case STRING:
        sql.append( "nvarchar" );
        break;
    }
  }

  @Override
  protected void writeLengthName(SqlBuilder sql) {
    sql.append( "LEN" );
  }

  @Override
  protected void writeSubstring(IContext context, SqlBuilder sql, FunctionExpression function) throws InvalidQueryException {
    // Only the value and length arguments are read; LEFT(value, length) returns the leading
    // characters.
    sql.append( "LEFT(" );
    ListIterator<Expression> iterator = function.expressionIterator();
    Expression expression = iterator.next();
    Expression length = iterator.next();

    writeExpression( context, sql, expression );
    sql.append( ", " );
    writeExpression( context, sql, length );
    sql.append( ')' );
  }

  @Override
  protected void writeBooleanLiteral( SqlBuilder sql, BooleanLiteral literal ) {
    // SQL Server stores booleans as bit, so true is written as 1 and false as 0.
    sql.append( literal.getValue() ? 1 : 0 );
  }

  @Override
  protected void writeAggregate(IContext context, SqlBuilder sql, AggregateExpression aggr) throws InvalidQueryException {
    // SQL Server's MIN and MAX do not accept bit. The value is cast to int, aggregated and cast
    // back, as in CAST(MAX(CAST(x AS int)) AS bit).
    if ( IMetaPrimitive.PrimitiveType.Boolean.equals( aggr.getExpression().getPrimitiveType() ) &&
         ( AggregateExpression.AggregateType.MIN.equals( aggr.getType() ) || AggregateExpression.AggregateType.MAX.equals( aggr.getType() ) ) ) {
      sql.append( "CAST(" );
      sql.append( aggr.getType().toString() ).append( '(' );
      if ( aggr.isDistinct() )
        sql.append( "DISTINCT " );

      // CAST( AGG(CAST(column_value AS int)) AS bit)
      sql.append( "CAST(" );
      writeExpression( context, sql, aggr.getExpression() );
      sql.append( " AS " );
      writeDataType( sql, OqlDataType.INTEGER );
      sql.append( ')' );

      sql.append( ") AS " );
      writeDataType( sql, OqlDataType.BOOLEAN );
      sql.append( ')' );
    }
    else
      super.writeAggregate(context, sql, aggr);
  }

  /**
   * The flag is static, so the change applies to every renderer instance at once.
   */
  public static void setTimeZoneConversion(boolean enabled) {
    timeZoneConversionEnabled  = enabled;
  }

  @Override
  public List<String> formatStatements( List<SqlCommand> commands ) {
    // Each command is followed by its own "GO" entry, the batch separator used by SQL Server
    // tools, so two commands give four strings.
    List<String> cmdTexts = Lists.newArrayList();
    for ( SqlCommand cmd : commands ) {
      cmdTexts.add( renderParameterized( cmd ) );
      cmdTexts.add( "GO" );
    }
    return cmdTexts;
  }

}
