/*
 * Rewrites a query's ORDER BY terms before execution. Plain selector terms get a path splitter.
 * When the query is outer-joined and has an offset, a limit or any ordering, an ascending id term
 * is appended unless an id is already ordered on. Each term is then replaced by a resolved column:
 * short paths through JoinPathResolver with left outer joins, longer paths as a MIN aggregate.
 * applyAccess is a separate step that wraps terms in a CASE returning the column only where the
 * rights clause holds and NULL otherwise.
 */
package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.ColumnPathLocationSplitter;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;

import java.util.Set;
import java.util.UUID;

public class OrderByRewriter
{
  private final NameGenerator aliases;
  private final QueryContext context;

  private OrderByRewriter(QueryContext context)
  {
    this.context = context;
    this.aliases = context.getNames();
  }

  public static void process(QueryContext context)
  {
    OrderByRewriter orderByRewriter = new OrderByRewriter(context);
    orderByRewriter.ensureDeterministicOrder();
  }

  private void ensureDeterministicOrder()
  {
    SelectQuery query = this.context.getQuery();
    OrderByTerms orderByTerms = query.getOrderByTerms();

    if (orderByTerms != null)
    {
      setSplitters(orderByTerms);
    }
    // Only outer-joined queries with an offset, a limit or at least one term get the extra id
    // term.
    if (((query.getOffset() > 0L) || (query.getLimit() > 0L) || ((orderByTerms != null) && (orderByTerms.size() > 0))) && this.context.isOuterJoined())
    {
      boolean needId = true;
      if (orderByTerms == null)
      {
        // Paging with no ORDER BY gets a new term list attached, so the id term has somewhere to
        // go.
        orderByTerms = new OrderByTerms();
        query.setOrderByTerms(orderByTerms);
      }
      else
      {
        // Any term whose last element is id already fixes the order.
        for (OrderByTerm term : orderByTerms)
        {
          SelectorLocation field = (SelectorLocation)term.getField();
          if ("id".equalsIgnoreCase(field.getLastElement())) {
            needId = false;
          }
        }
        if (needId)
        {
          // An aliased id select column also counts when a term orders by that alias, for example
          // 'x.id' selected as 'key' together with ORDER BY key.
          for (SelectColumn column : query.getSelectColumns())
          {
            if (((column instanceof SelectorLocation)) && 
              ("id".equalsIgnoreCase(((SelectorLocation)column).getLastElement())) && (((SelectorLocation)column).getAlias() != null))
            {
              String alias = ((SelectorLocation)column).getAlias();
              for (OrderByTerm term : orderByTerms) {
                if (alias.equalsIgnoreCase(((SelectorLocation)term.getField()).getLastElement()))
                {
                  needId = false;
                  break;
                }
              }
            }
          }
        }
      }
      if (needId)
      {
        // The id term is addressed through the current from's unique name and a name the generator
        // derives from 'id'.
        FromClauseElement element = getContext().getCurrentFrom();
        String idName = this.aliases.generate("id");
        SelectorLocation loc = new SelectorLocation(element.getUniqueName() + '.' + idName);
        OrderByTerm term = new OrderByTerm(loc);
        term.setDirection(OrderByTerm.OrderByType.ASCENDING);
        orderByTerms.addTerm(term);
      }
    }
    // Runs whether or not an id term was added; resolveTerms ignores a null list.
    resolveTerms(orderByTerms);
  }

  private void resolveTerms(OrderByTerms orderByTerms)
  {
    if (orderByTerms == null) {
      return;
    }
    for (OrderByTerm term : orderByTerms)
    {
      SelectorLocation field = (SelectorLocation)term.getField();
      SelectColumn column;
      // Paths of one or two elements resolve directly; longer ones are built by
      // AggregateOrderBuilder as a MIN aggregate.
      if (field.size() <= 2) {
        column = resolveLocation(field);
      } else {
        column = new AggregateOrderBuilder(this.context)
          .build(field, AggregateExpr.AggregateFunction.MIN);
      }
      term.setField(column);
    }
  }

  private SelectColumn resolveLocation(SelectorLocation field)
  {
    ColumnReference reference = JoinPathResolver.resolvePath(getContext(), field, JoinOperator.JoinOperatorType.LEFT_OUTER);
    // A reference with an alias carries a join element. That join is forced to LEFT_OUTER and
    // registered under the alias, in the context where the reference was found or else in this
    // rewriter's context.
    if (reference.getAlias() != null)
    {
      JoinClauseElement element = reference.getJoinElement();
      element.setOperatorType(JoinOperator.JoinOperatorType.LEFT_OUTER);
      QueryContext context = reference.getContext();
      (context != null ? context.getJoins() : this.context.getJoins()).addJoin(reference.getAlias(), element);
    }
    return reference.getColumn();
  }

  private void setSplitters(OrderByTerms orderByTerms)
  {
    for (OrderByTerm term : orderByTerms)
    {
      SelectColumn col = term.getField();
      // Secure locations are skipped; other selector locations get a splitter built from the
      // context's core.
      if ((!(col instanceof SecureSelectorLocation)) && ((col instanceof SelectorLocation))) {
        ((SelectorLocation)col).setLocationSplitter(new ColumnPathLocationSplitter(this.context.getCore()));
      }
    }
  }

  public final NameGenerator getAliases()
  {
    return this.aliases;
  }

  public final QueryContext getContext() {
    return this.context;
  }

  /**
   * Replaces each term whose column yields an access clause; terms without a clause keep their
   * column.
   */
  public static void applyAccess(QueryContext context, Set<UUID> rightsSet)
  {
    for (OrderByTerm term : context.getQuery().getOrderByTerms())
    {
      SelectColumn column = buildAccessColumn(context, term.getField(), rightsSet);
      if (column != null) {
        term.setField(column);
      }
    }
  }

  /**
   * Returns CASE WHEN clause THEN column ELSE NULL, or null when the rights builder gives no
   * filter or a filter without a where clause.
   */
  private static SelectColumn buildAccessColumn(QueryContext context, SelectColumn column, Set<UUID> rightsSet)
  {
    AccessFilter accessFilter = new RetrieveRightsBuilder(context, false).buildColumnSecurity(column, rightsSet);

    WhereClauseItem clause = accessFilter == null ? null : accessFilter.getWhereClause();
    SelectColumn result = null;

    if (clause != null)
    {
      CaseExpr ifProvides = new CaseExpr();
      ifProvides.addWhen(clause, column);
      ifProvides.setElseExpr(ValueNull.getInstance());
      result = ifProvides;
    }
    return result;
  }
}
