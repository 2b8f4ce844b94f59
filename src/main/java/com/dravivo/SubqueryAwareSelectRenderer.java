/*
 * Shapes the SELECT that feeds an INSERT. When any selected column is a function call, the query
 * becomes a subquery of a new outer SELECT, and that outer query is the insert source; otherwise
 * the parent sets the query as it is.
 */
package com.dravivo;

import java.util.Iterator;

public class SubqueryAwareSelectRenderer extends AssociationSqlBuilder {

    public SubqueryAwareSelectRenderer(JdbcDataStore dataStore, DdlDialect dialect) {
        super(dataStore, dialect);
    }

    @Override
    protected void setSelectQuery(InsertStatement insert, QueryExpression query) {
        ExpressionList columns = query.getColumns();
        // The outer query keeps a copy of all columns, including literals and functions. The loop
        // then removes literals and function calls from the original query's column list, which
        // the subquery was built from.
        if (containsFunctionCall(columns)) {
            QueryExpression subSelect = new QueryExpression();
            subSelect.setColumns(columns.copy());
            SubQuery subQuery = new SubQuery(query);
            subSelect.setFrom(new SelectItemList(subQuery));
            insert.setSource(subSelect);

            for (Iterator<Expression> iterator = columns.iterator(); iterator.hasNext(); ) {
                Expression item = iterator.next();
                if (item instanceof Literal || item instanceof FunctionExpression) {
                    iterator.remove();
                }
            }
        } else {
            super.setSelectQuery(insert, query);
        }
    }

    /**
     * Returns true at the first FunctionExpression; an empty list gives false.
     */
    private boolean containsFunctionCall(ExpressionList columns) {
        for (Expression item : columns) {
            if (item instanceof FunctionExpression) {
                return true;
            }
        }
        return false;
    }
}
