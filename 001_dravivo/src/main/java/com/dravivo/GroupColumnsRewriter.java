package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;

import java.util.ListIterator;
import java.util.Set;
import java.util.UUID;

/** Update the group by part of the query.*/
public class GroupColumnsRewriter
{
    private AliasGenerator names;
    private QueryContext queryContext;

    /** Construct an initialized instance of the rewriter using the given query context. */
    private GroupColumnsRewriter(QueryContext queryContext)
    {
        this.queryContext = queryContext;
        this.names = queryContext.getNames();
    }

    /** Apply the rewrite to the query context.
     *
     * @param queryContext the context for which the group by part of the query should be fixed.
     */
    public static void apply(QueryContext queryContext)
    {
        new GroupColumnsRewriter(queryContext).rewriteGroupColumns();
    }

    /** Rewrite the grouping columns. */
    private void rewriteGroupColumns()
    {
        SelectColumns groupColumns = queryContext.getQuery().getGroupColumns();
        if (groupColumns != null)
        {
            for (SelectColumn columns : groupColumns)
            {
                SelectColumn select = columns;
                if (columns instanceof SelectorLocation)
                {
                    SelectorLocation selector = (SelectorLocation) columns;
                    // Only unaliased selectors are paths; aliased ones already refer to a select
                    // column.
                    if (selector.getAlias() == null)
                    {
                        // resolve the selector path using outer joins
                        select = JoinPathResolver.resolvePath(getQueryContext(), selector,
                                JoinOperator.JoinOperatorType.LEFT_OUTER).getColumn();
                    }
                }
                else
                {
                    boolean noDuplicateCheck = false;
                    // Non-selector expressions are rebuilt as columns; duplicate checking is
                    // switched on here despite the variable name.
                    select = getQueryContext().getColumnBuilder().resolveSelectColumn(null, columns, noDuplicateCheck);
                }

                // Each group column replaces the matching select column so both refer to the same
                // expression.
                queryContext.replaceSelectColumn(select);
            }
        }
    }

    public final AliasGenerator getNames()
    {
        return names;
    }

    public final QueryContext getQueryContext()
    {
        return queryContext;
    }

    /** Wrap columns in the select expression by a case expression which test the user access
     * to access restrictions.
     *
     * @param queryContext the query context
     * @param columns the columns to check within the select part.
     * @param idsToIgnore the IDs which should be ignored. */
    public static void wrapColumns(QueryContext queryContext, SelectColumns columns, Set<UUID> idsToIgnore)
    {
        ListIterator<SelectColumn> ci = columns.listIterator();
        while (ci.hasNext())
        {
            SelectColumn column = ci.next();
            SelectColumn modified = wrapColumn(queryContext, column, idsToIgnore);
            if (modified != null)
            {
                // Columns without restrictions keep their original entry; only restricted ones are
                // swapped in place.
                ci.set(modified);
            }
        }
    }

    /** Wrap the given select column using a case expression if required.
     */
    private static SelectColumn wrapColumn(QueryContext queryContext, SelectColumn column, Set<UUID> idsToIgnore)
    {
        // Column security is built in non-atomic mode for each column.
        boolean isAtomic = false;
        RetrieveRightsBuilder builder = new RetrieveRightsBuilder(queryContext, isAtomic);
        AccessFilter filter = builder.buildColumnSecurity(column, idsToIgnore);

        WhereClauseItem expr = (filter == null) ? null : filter.getWhereClause();

        CaseExpr wrapper = null;
        if (expr != null)
        {
            // Rows failing the access condition yield NULL rather than being filtered out.
            wrapper = new CaseExpr();
            wrapper.addWhen(expr, column);
            wrapper.setElseExpr(ValueNull.getInstance());
        }

        return wrapper;
    }

}
