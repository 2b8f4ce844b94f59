package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.HashSet;
import java.util.Set;

/**
 * A sub query which can be used as from clause element or as select column.
 */
public class SubQuery implements FromClauseElement, SelectColumn, Cloneable {

	private SelectQuery query;


	/**
	 * The alias or returns null.
	 */
	private String alias;
	
	/**
	 * Represents a operation type to set. When null, no operator type will be set, else some operator as SUM, COUNT or MAX is set around the name.
	 */
	private OperatorType operatorType;

	
	public SubQuery(SelectQuery query) {
		this.query = query;
	}
	




	public SelectQuery getQuery() {
		return this.query;
	}
	
	public void setQuery(SelectQuery query) {
		this.query = query;
	}
	
	
	/**
	 * The alias or returns null.
	 */
	@Override
	public String getAlias() {
		return this.alias;
	}


	/**
	 * The alias or returns null.
	 */
	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	



	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((alias == null) ? 0 : alias.hashCode());
		result = prime * result
				+ ((operatorType == null) ? 0 : operatorType.hashCode());
		result = prime * result + ((query == null) ? 0 : query.hashCode());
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
		SubQuery other = (SubQuery) obj;
		if (alias == null) {
			if (other.alias != null)
				return false;
		} else if (!alias.equals(other.alias))
			return false;
		if (operatorType != other.operatorType)
			return false;
		if (query == null) {
			if (other.query != null)
				return false;
		} else if (!query.equals(other.query))
			return false;
		return true;
	}




	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (this.operatorType != null) {
			sb.append(this.operatorType.toString()).append(' ');
		}
		// The inner query is wrapped in parentheses. Unlike SelectorLocation, an empty alias still
		// renders " AS ".
		sb.append('(').append(this.getQuery()).append(')');
		if (this.getAlias() != null) {
			sb.append(" AS ").append(this.getAlias());
		}
		return sb.toString();
	}




	@Override
	public SubQuery clone() {
		// Deep copy of the inner query; this throws if the query is null.
		SubQuery subQuery = new SubQuery(this.query.clone());
		subQuery.alias = this.alias;
		subQuery.operatorType = this.operatorType;
		return subQuery;
	}




	@Override
	public String getUniqueName() {
		// The alias is required as the unique name, so SelectColumns.contains treats an alias-less
		// sub query as absent.
		if (this.alias == null || this.alias.equals("")) {
			throw new ConnectionBusRuntimeException
				("Sub query doesn't have an alias.");
		} else {
			return this.alias;
		}
	}

	/**
	 * Represents a operation type to set. When null, no operator type will be set, else some operator as SUM, COUNT or MAX is set around the name.
	 */
	@Override
	public OperatorType getOperatorType() {
		return this.operatorType;
	}

	/**
	 * Represents a operation type to set. When null, no operator type will be set, else some operator as SUM, COUNT or MAX is set around the name.
	 */
	@Override
	public void setOperatorType(OperatorType operatorType) {
		this.operatorType = operatorType;
	}




	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		// The type is known only for a single column query; this throws if the query has no select
		// columns.
		if (this.query != null && this.query.getSelectColumns().size() == 1) {
			return this.query.getSelectColumns().get(0).getPrimitiveType();
		} else {
			return null;
		}
	}




	@Override
	public Set<SelectColumnInfo> getSecurityColumnNames() {
		return getSecurityColumnNames(query);
	}

	/**
	 * Collects the security column infos of all select columns of the given query.
	 * @param query the query to collect the column infos for.
	 * @return the column infos, or null when any column has none.
	 */
	
	private Set<SelectColumnInfo> getSecurityColumnNames(SelectQuery query)
	{
		HashSet<SelectColumnInfo> columns = new HashSet<SelectColumnInfo>();
		SelectColumns selectColumns = query.getSelectColumns();
		
		// One column without security info makes the whole result null instead of a partial set.
		for(SelectColumn column : selectColumns)
			if (!fillSecurityColumnInfos(column, columns))
				// No column info available for this column, so exit with null
				return null;
		
		return columns;
	}
	
	private boolean fillSecurityColumnInfos(SelectColumn column, Set<SelectColumnInfo> columnInformation)
	{
		if(column == null) {
			throw new java.lang.NullPointerException("SelectColumn argument is null for defining security of query [" + query + "]");
		}
		
		Set<SelectColumnInfo> selectColumnInfos = column.getSecurityColumnNames();

		if (selectColumnInfos == null) // null: no column info available
			return false;
		
		columnInformation.addAll(selectColumnInfos);
		
		return true;
	}



}
