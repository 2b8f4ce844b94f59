package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.ParameterMapImpl;
import com.dravivo.ParameterValue;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.util.ArrayList;
import java.util.List;

/**
 * An OQL select query, possibly a UNION of several select queries.
 *
 */
public class SelectQuery implements Cloneable {

	/**
	 * One query or UNION date between 2+ queries.
	 */
	private List<SelectQuery> selectQueries;
	/**
	 * The columns to return.
	 */
	private SelectColumns selectColumns;
	
	/**
	 * The related FROM clause.
	 */
	private FromClause from;
	/**
	 * The related JOIN definitions.
	 */
	private JoinClause join;
	/**
	 * The related WHERE clause.
	 */
	private WhereClause where;
	
	/**
	 * The order by terms to result potentially in ORDER BY.
	 */
	private OrderByTerms orderByTerms;
	
	/**
	 * The columns to return for GROUP BY.
	 */
	private SelectColumns groupColumns;
	
	/**
	 * The related HAVING clause.
	 */
	private WhereClause having;
	
	/**
	 * The predefined parameter values of this query.
	 */
	private ParameterMapImpl preDefinedParameterValues;
	
	/**
	 * Indicates if distinct values should be returned or not at select columns.
	 */
	private boolean distinct;
	
	/**
	 * Indicates if {@link #selectQueries} contains all UNION queries with select query parts.
	 */
	private boolean isUnion;
	/**
	 * Indicates for UNION if all must be returned or not.
	 */
	private boolean isUnionAll;
	
	/**
	 * The OFFSET of the query; only used when greater than 0.
	 */
	private long offset;
	/**
	 * The LIMIT of the query; only used when greater than 0.
	 */
	private long limit;

	
	/**
	 * For not being in first level the {@link #where} or {@link #having} clause, but in an lower level the execution manager will extend these clause with current entity id or
	 * list of id-s using the dependentWhereTerm.
	 */
	private WhereTerm dependentWhereTerm;
	
	/**
	 * The query name.
	 */
	private String name;
	
	/**
	 * The query execution timeout for this query.
	 */
	private int executionTimeout;

	public FromClause getFrom() {
		return this.from;
	}

	public JoinClause getJoin() {
		return this.join;
	}

	public SelectColumns getGroupColumns() {
		return this.groupColumns;
	}

	public WhereClause getHaving() {
		return this.having;
	}
	
	public List<SelectQuery> getSelectQueries() {
		return this.selectQueries;
	}




	/**
	 * Returns the columns to return.
	 * @return the columns to return.
	 */
	public SelectColumns getSelectColumns() {
		return this.selectColumns;
	}
	
	

	public WhereClause getWhere() {
		return this.where;
	}




	/**
	 * See {@link #from}
	 */
	public void setFrom(FromClause from) {
		this.from = from;
	}

	
	/**
	 * Adds a from location, creating the FROM clause if needed.
	 * @param from the from location.
	 */
	public SelectQuery addFrom(String from) {
		// The FROM clause is created lazily, so repeated calls add more locations to the same
		// clause.
		if(this.from == null) {
			this.from = new FromClause();
		}
		this.from.addElements(new FromLocation(from));
		return this;
	}	
	

	public void setJoin(JoinClause join) {
		this.join = join;
	}
	
	
	/**
	 * Adds a join element, creating the JOIN clause if needed.
	 * @param joinClauseElement the join element to add.
	 */
	public void addJoin(JoinClauseElement joinClauseElement) {
		JoinClause join = this.getJoin();
		if (join == null) {
			join = new JoinClause();
			this.setJoin(join);
		}
		join.addElements(joinClauseElement);
	}
	

	public void setGroupColumns(SelectColumns groupColumns) {
		this.groupColumns = groupColumns;
	}

	public void setHaving(WhereClause having) {
		this.having = having;
	}


	public void setSelectColumns(SelectColumns selectColumns) {
		this.selectColumns = selectColumns;
	}

	public void addSelectQuery(SelectQuery selectQuery) {
		if (this.selectQueries == null) {
			this.selectQueries = new ArrayList<SelectQuery>();
		}
		
		//Support for nested Select queries, we can collapse the nested UNION query
 		if (!selectQuery.isUnion() || selectQuery.selectQueries == null) { //will add only queries which are no union
 			this.selectQueries.add(selectQuery);
 		} else {
			for (SelectQuery subSelectQuery : selectQuery.selectQueries) {
				this.selectQueries.add(subSelectQuery);
			}			
		}
		
		//Make this expression a UNION expression
		this.setUnion(true);		

		
	}	

	/**
	 * The list is stored as is, so later changes to it by the caller show up in this query.
	 */
	public void setSelectQueries(List<SelectQuery> selectQueries) {
		this.selectQueries = selectQueries;
		//Make this expression a UNION expression
		this.setUnion(true);
	}
	
	
	/**
	 * See {@link #where}
	 */
	public void setWhere(WhereClause where) {
		this.where = where;
	}
	
	
	
	
	/**
	 * Adds a where clause. Multiple items will be combined by 'AND'.
	 * @param where the where clause to add.
	 */
	public void addWhereClause(WhereClause where) {
		WhereClause whereClause = this.getWhere();
		if (whereClause == null) {
			// The first added item creates an AND clause; a WHERE set earlier through setWhere
			// keeps its own operator.
			whereClause = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
			this.setWhere(whereClause);
		}
		whereClause.addItem(where);
	}

	/**
	 * Adds a where term. Multiple items will be combined by 'AND'.
	 * @param whereTerm the where term to add.
	 */
	public void addWhereTerm(WhereTerm whereTerm) {
		WhereClause whereClause = this.getWhere();
		if (whereClause == null) {
			whereClause = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
			this.setWhere(whereClause);
		}
		whereClause.addItem(whereTerm);
	}	
	

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the usual hash values for true and false. Name, timeout, union flags,
		// parameter values and the dependent term are left out of hashing and equality.
		result = prime * result + (distinct ? 1231 : 1237);
		result = prime * result + ((from == null) ? 0 : from.hashCode());
		result = prime * result
				+ ((groupColumns == null) ? 0 : groupColumns.hashCode());
		result = prime * result + ((having == null) ? 0 : having.hashCode());
		result = prime * result + ((join == null) ? 0 : join.hashCode());
		result = prime * result + (int) (limit ^ (limit >>> 32));
		result = prime * result + (int) (offset ^ (offset >>> 32));
		result = prime * result
				+ ((orderByTerms == null) ? 0 : orderByTerms.hashCode());
		result = prime * result
				+ ((selectColumns == null) ? 0 : selectColumns.hashCode());
		result = prime * result
				+ ((selectQueries == null) ? 0 : selectQueries.hashCode());
		result = prime * result + ((where == null) ? 0 : where.hashCode());
		return result;
	}




	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SelectQuery other = (SelectQuery) obj;
		if (distinct != other.distinct)
			return false;
		if (from == null) {
			if (other.from != null)
				return false;
		} else if (!from.equals(other.from))
			return false;
		if (groupColumns == null) {
			if (other.groupColumns != null)
				return false;
		} else if (!groupColumns.equals(other.groupColumns))
			return false;
		if (having == null) {
			if (other.having != null)
				return false;
		} else if (!having.equals(other.having))
			return false;
		if (join == null) {
			if (other.join != null)
				return false;
		} else if (!join.equals(other.join))
			return false;
		if (limit != other.limit)
			return false;
		if (offset != other.offset)
			return false;
		if (orderByTerms == null) {
			if (other.orderByTerms != null)
				return false;
		} else if (!orderByTerms.equals(other.orderByTerms))
			return false;
		if (selectColumns == null) {
			if (other.selectColumns != null)
				return false;
		} else if (!selectColumns.equals(other.selectColumns))
			return false;
		if (selectQueries == null) {
			if (other.selectQueries != null)
				return false;
		} else if (!selectQueries.equals(other.selectQueries))
			return false;
		if (where == null) {
			if (other.where != null)
				return false;
		} else if (!where.equals(other.where))
			return false;
		return true;
	}	


	@Override
	public String toString() {
		final String LIMIT = " LIMIT ";
		final String OFFSET = " OFFSET ";
		StringBuilder buffer = new StringBuilder();

		// When union children exist, this query's own columns, FROM, WHERE and ORDER BY are not
		// rendered; only LIMIT and OFFSET are added after the joined children. For example, two
		// children with limit 10 give "q1 UNION q2 LIMIT 10".
		if (this.selectQueries != null) {
			int count = this.selectQueries.size();
			for (int i = 0; i < count; i++) {
				SelectQuery selectQuery = this.selectQueries.get(i);
				buffer.append(selectQuery.toString());
				// The separator is always " UNION "; the union-all flag is not used here.
				if (i < count-1) {
					buffer.append(" UNION ");
				}

			}
		} else {
			if (this.getSelectColumns() != null) {
				buffer.append("SELECT ");
				if (this.isDistinct()) {
					buffer.append("DISTINCT ");
				}
				buffer.append(this.getSelectColumns());
			}

			if (this.getFrom() != null) {
				buffer.append(" FROM " + this.getFrom().toString());
			}

			if (this.getJoin() != null) {
				buffer.append(this.getJoin().toString());
			}

			if (this.getWhere() != null) {
				buffer.append(" WHERE " + this.getWhere().toString());
			}

			if (this.getGroupColumns() != null) {
				buffer.append(" GROUP BY " + this.getGroupColumns().toString());
			}

			if (this.getHaving() != null) {
				buffer.append(" HAVING " + this.getHaving().toString());
			}

			if (this.getOrderByTerms() != null) {
				buffer.append(" ORDER BY " + this.getOrderByTerms().toString());
			}
		}

		// Zero or less means no limit or offset is written, so 0 cannot be used as an explicit
		// LIMIT 0.
		if (this.limit > 0) {
			buffer.append(LIMIT + this.limit);
		}

		if (this.offset > 0) {
			buffer.append(OFFSET + this.offset);
		}

		return buffer.toString();
	}


	/**
	 * Ruturns the order by terms which potentially resultes in order by.
	 * @return the order by terms which potentially resultes in order by.
	 */
	public OrderByTerms getOrderByTerms() {
		return this.orderByTerms;
	}


	/**
	 * Options to set the order by terms which potentially resultes in order by.
	 * @param orderByTerms order by terms which potentially resultes in order by.
	 */
	public void setOrderByTerms(OrderByTerms orderByTerms) {
		this.orderByTerms = orderByTerms;
	}



	public final boolean isUnion() {
		return this.isUnion;
	}



	public final void setUnion(boolean isUnion) {
		this.isUnion = isUnion;
	}



	public final boolean isUnionAll() {
		return this.isUnionAll;
	}



	public final void setUnionAll(boolean isUnionAll) {
		this.isUnionAll = isUnionAll;
	}
	
	/**
	 * Clones this query and all it's information.
	 */
	@Override
	public SelectQuery clone() {
		SelectQuery selectQuery = new SelectQuery();
		return this.clone(selectQuery);
	}
	
	
	
	/**
	 * Clones all underlying information to the given SelectQuery
	 * @param selectQuery the selectQuery instance to set all cloned information in.
	 * @return the given selectQuery instance.
	 */
	protected <T extends SelectQuery> T clone(T selectQuery) {
		// Children go through addSelectQuery, so union children are flattened again and the copy
		// gets union set to true. setUnion below then restores the source value.
		if (this.selectQueries != null) {
			for (SelectQuery child : this.selectQueries) {
				selectQuery.addSelectQuery(child.clone());
			}
		}
		
		if (this.selectColumns != null) {
			selectQuery.setSelectColumns(this.selectColumns.clone());
		}

		if (this.from != null) {
			selectQuery.setFrom(this.from.clone());
		}
		
		if (this.join != null) {
			selectQuery.setJoin(this.join.clone());
		}
		
		
		if (this.where != null) {
			// The where clause is cloned with both the old and the new query.
			selectQuery.setWhere(this.where.clone(this, selectQuery));
		}
		
		if (this.orderByTerms != null) {
			selectQuery.setOrderByTerms(this.orderByTerms.clone());
		}
		
		if (this.groupColumns != null) {
			selectQuery.setGroupColumns(this.groupColumns.clone());
		}
		// Parameter values and the dependent where term are not copied to the clone.
		if (this.having != null) {
			selectQuery.setHaving(this.having.clone());
		}	

		selectQuery.setDistinct(this.distinct);
		selectQuery.setUnion(this.isUnion);
		selectQuery.setUnionAll(this.isUnionAll);
		selectQuery.setOffset(this.offset);
		selectQuery.setLimit(this.limit);
		selectQuery.setName(this.name);
		selectQuery.setExecutionTimeout(this.executionTimeout);
		return selectQuery;
	}	
	
	
	
	
	/**
	 * For not being in first level the {@link #where} or {@link #having} clause, but in an lower level the execution manager will extend these clause with current entity id or
	 * list of id-s using the dependentWhereTerm.	 * Create the dependent where term with given location.
	 * @param location the location for the dependent where term, for which the right field will be later filled with entity id (range).
	 * @return the created dependent where term for later use.
	 */
	public WhereTerm createDependentWhereTerm(SelectorLocation location) {
		// Only the left side is set here; the operator and the right side are filled in later by
		// the setDependentID methods.
		WhereTerm whereTerm = new WhereTerm();
		whereTerm.setLeftElementField(location);
		this.dependentWhereTerm = whereTerm;
		return whereTerm;
	}



	/**
	 * For not being in first level the {@link #where} or {@link #having} clause, but in an lower level the execution manager will extend these clause with current entity id or
	 * list of id-s using the dependentWhereTerm.	 * @param dependentWhereTerm the dependentWhereTerm to set.
	 */
	public void setDependentWhereTerm(WhereTerm dependentWhereTerm) { 
		this.dependentWhereTerm = dependentWhereTerm;
	}



	/**
	 * For not being in first level the {@link #where} or {@link #having} clause, but in an lower level the execution manager will extend these clause with current entity id or
	 * list of id-s using the dependentWhereTerm.	 * @return Returns the dependentWhereTerm.
	 */
	public WhereTerm getDependentWhereTerm() {
		return this.dependentWhereTerm;
	}
	
	
	
	/**
	 * For not being in first level the {@link #where} or {@link #having} clause, but in an lower level the execution manager will extend these clause with current entity id or
	 * list of id-s using the dependentWhereTerm. 
	 * Sets the dependent id value or list of values to the where term to set. Either a single value will be set (as EQUAL) or more than 1 values (as IN clause).
	 * @param dependentIDValues the ids to set at the right of the dependent where term.
	 */
	public void setDependentIDValueList(List<Value> dependentIDValues) {
		ValueSequence<Value> valueSequence = new ValueSequence<Value>();
		for (Value value : dependentIDValues) {
			valueSequence.addValue(value);
		}
		this.setDependentIDValueSequence(valueSequence);
	}
	
	
	/**
	 * For not being in first level the {@link #where} or {@link #having} clause, but in an lower level the execution manager will extend these clause with current entity id or
	 * list of id-s using the dependentWhereTerm. 
	 * Sets the dependent id value or list of values to the where term to set. Either a single value will be set (as EQUAL) 
	 * @param dependentIDValueSequence the value sequence to set.
	 */
	private void setDependentIDValueSequence(ValueSequence<Value> dependentIDValueSequence) {
		if(this.dependentWhereTerm != null) {
			// One id gives "= id"; any other count, including zero, gives an IN over the whole
			// sequence.
			if (dependentIDValueSequence.size() == 1) {
				this.dependentWhereTerm.setWhereTermOperatorType(WhereTerm.WhereTermOperatorType.EQUAL);
				this.dependentWhereTerm.setRightElementField(dependentIDValueSequence.getValues().get(0));
			} else {
				this.dependentWhereTerm.setWhereTermOperatorType(WhereTerm.WhereTermOperatorType.IN);
				this.dependentWhereTerm.setRightElementField(dependentIDValueSequence);
			}
		} else if(this.selectQueries != null && this.selectQueries.size() == dependentIDValueSequence.size()) {
			for (int i = 0; i < this.selectQueries.size(); i++) {
				this.selectQueries.get(i).setDependentIDValue(dependentIDValueSequence.getValues().get(i));
			}
		} else {		
			throw new ConnectionBusRuntimeException("No dependent key values needed for this query.");
		}
	}



	/**
	 * For not being in first level the {@link #where} or {@link #having} clause, but in an lower level the execution manager will extend these clause with current entity id or
	 * list of id-s using the dependentWhereTerm. 
	 * Sets the dependent id value. The alternative method can set a range of id-s.	 * @param dependentIDValue the id.
	 */
	private void setDependentIDValue(Value dependentIDValue) {
		// Each union child must have its own dependent term, otherwise an exception is thrown.
		if(this.dependentWhereTerm != null) {
			this.dependentWhereTerm.setWhereTermOperatorType(WhereTerm.WhereTermOperatorType.EQUAL);
			this.dependentWhereTerm.setRightElementField(dependentIDValue);
		} else {
			throw new ConnectionBusRuntimeException("No dependent key values needed for this query.");
		}
	}

	
	/**
	 * For not being in first level the {@link #where} or {@link #having} clause, but in an lower level the execution manager will extend these clause with current entity id or
	 * list of id-s using the dependentWhereTerm. 
	 * Sets the dependent id values as any amount of ids.	 * @param valueList an amount of dependent id-s
	 */
	public void setDependentIDValues(long... valueList) {
		ValueSequence<Value> valueSequence = new ValueSequence<Value>();
		for (long value : valueList) {
			ValueInt valueValueInt = new ValueInt(value);
			valueSequence.addValue(valueValueInt);
		}
		this.setDependentIDValueSequence(valueSequence);
	}

	/**
	 * For not being in first level the {@link #where} or {@link #having} clause, but in an lower level the execution manager will extend these clause with current entity id or
	 * list of id-s using the dependentWhereTerm. 
	 * Sets the dependent id values as any amount of ids.	 * @param numberList an amount of dependent id-s
	 */
	public void setDependentIDValues(List<? extends Number> numberList) {
		ValueSequence<Value> valueSequence = new ValueSequence<Value>(numberList.size());
		for (Number number : numberList) {
			// Values are cut to long, so fractional numbers lose their fraction.
			long longvalue = number.longValue();
			ValueInt valueValueInt = new ValueInt(longvalue);
			valueSequence.addValue(valueValueInt);
		}
		this.setDependentIDValueSequence(valueSequence);
	}


	/**
	 * See {@link #offset}
	 */
	public long getOffset() {
		return this.offset;
	}




	/**
	 * See {@link #offset}
	 */
	public void setOffset(long offset) {
		this.offset = offset;
	}




	/**
	 * See {@link #limit}
	 */
	public long getLimit() {
		return this.limit;
	}




	/**
	 * See {@link #limit}
	 */
	public void setLimit(long limit) {
		this.limit = limit;
	}
	
	
	/**
	 * The query name.
	 */
	public final String getName() {
		return this.name;
	}


	/**
	 * The query name.
	 */
	public final void setName(String ql) {
		this.name = ql;
	}

	/**
	 * Indicates if distinct values should be returned or not at select columns.
	 */
	public final boolean isDistinct() {
		return this.distinct;
	}


	/**
	 * Indicates if distinct values should be returned or not at select columns.
	 */
	public final void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	
	/**
	 * Sets the predefined parameter values of this query.
	 */
	public final void setPreDefinedParameterValues(ParameterMapImpl parameterValues) {
		this.preDefinedParameterValues = parameterValues;
	}
	
	/**
	 * Gets the ParameterValue for a given parameter name.
	 * @param name The name for which we retrieve the ParameterValue
	 * @return A ParameterValue, or null when no parameter values are set
	 */	
	public final ParameterValue getPreDefinedParameterValue(String name) {
		if (this.preDefinedParameterValues == null) {
			return null;
		}
		return this.preDefinedParameterValues.getParameter(name);
	}
	/**
	 * Gets the whole parameter value map
	 * @return the predefined parameter values
	 */
	public final ParameterMapImpl getPreDefinedParameterValues() {
		return preDefinedParameterValues;
	}

	/**
	 * The query execution timeout for this query.
	 */
	public int getExecutionTimeout() {
		return executionTimeout;
	}

	/**
	 * The query execution timeout for this query.
	 */
	public void setExecutionTimeout(int executionTimeoutInSeconds) {
		this.executionTimeout = executionTimeoutInSeconds;
	}
}
