/*
 * Rewrites an INSERT ... SELECT whose select list holds an ExtendedFunction: the original select
 * becomes a sub query and the functions are computed over its result. Any other statement goes to
 * the inherited rewrite.
 */
package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.InsertQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.Value;

import java.util.Iterator;

/**
 * Generate a sub query for the select columns with the ExtendedFunction;
 * The extendedFunction columns should be calculated by the sub query in the insert select
 */

public class InsertSelectRewriter extends ListTarget {

	public InsertSelectRewriter(DataStore dataStore, AlterStatementRegistry alterStatementRegistry) {
		super(dataStore, alterStatementRegistry);
	}
	
	@Override
	protected void rewriteInsertSelect(InsertQuery sql, SelectQuery select) {
		SelectColumns selectColumns = select.getSelectColumns();
		if (this.hasExtendedFunction(selectColumns)) {
			SelectQuery subQuery = new SelectQuery();
			// The outer query gets a clone of the full column list, so the removals below shrink
			// only the inner query's list.
			subQuery.setSelectColumns(selectColumns.clone());
			subQuery.setFrom(new FromClause(new SubQuery(select)));

			sql.setInsertSelectQuery(subQuery);

			// Strips literal values and extended functions from the original select, which is now
			// the inner query; e.g. columns [name, 'x', fn(name)] leave just [name] inside.
			Iterator i = selectColumns.iterator();
			while (i.hasNext()) {
				SelectColumn col = (SelectColumn) i.next();
				if (col instanceof Value || col instanceof ExtendedFunction) {
					i.remove();
				}
			}
		}
		else{
			super.rewriteInsertSelect(sql, select);
		}
	}
	
	private boolean hasExtendedFunction(SelectColumns selectColumns){
		for(SelectColumn selectColumn : selectColumns){
			if(selectColumn instanceof ExtendedFunction){
				return true;
			}
		}
		return false;
	}
}
