package com.dravivo.systemwideinterfaces.connectionbus.requests;

import java.util.List;

/**
 * The definition used for data pagination and defining a sequence.
 */
public interface IRetrievalSchema {

	/**
	 * returns the offset/startIndex
	 * @return
	 */
	public long getOffset();
	/**
	 * The offset is zero-based and counts rows to skip before the first returned row.
	 */
	public void setOffset(long offset);
	
	/**
	 * @return the maximum amount of results to be retrieved
	 */
	public long getAmount();
	/**
	 * Caps how many rows come back; together with the offset it defines one page, for example
	 * offset 20 and amount 10 give rows 20 to 29.
	 */
	public void setAmount(long amount);

	public List<? extends ISortExpression> getSortExpressions();
	/**
	 * Sort expressions apply in the order they were added, so the earlier ones take precedence.
	 */
	public void addSortExpressions(ISortExpression ... sortExpressions);
	public ISortExpression addSortExpression(String fieldName, ISortExpression.SortDirection sortDirection);
	public void removeSortExpression(ISortExpression sortExpression);
	public void clearSortExpressions();

	/**
	 * Entity whose objects are retrieved.
	 */
	public String getMetaObjectName();

	/**
	 * Associations retrieved along with the objects.
	 */
	public List<? extends IMetaAssociationSchema> getMetaAssociationSchemas();

	/**
	 * Whether only distinct rows are retrieved; such rows come back raw, not as objects.
	 */
	public boolean isDistinct();

	/**
	 * How deep associated objects are retrieved along; -1 for none.
	 */
	public void setAssociationDepth(int associationDepth);

	public int getAssociationDepth();

	/**
	 * Rows the driver fetches per round trip; 0 or less keeps the driver default.
	 */
	public int getFetchSize();
	public void setFetchSize(int fetchSize);

	public void addMetaAssociationSchema(IMetaAssociationSchema association);

	/**
	 * Members retrieved; when empty, all members are retrieved.
	 */
	public java.util.Collection<String> getMetaPrimitiveNames();
	public void addMetaPrimitiveName(String metaPrimitiveName);
	public void addMetaPrimitiveNames(String... metaPrimitiveNames);
	public void addAllMetaPrimitiveNames(List<String> metaPrimitiveNames);
	public void clearMetaPrimitiveNames();

	public void setMetaObjectName(String metaObjectName);

	/**
	 * Whether only the members declared on the entity itself are retrieved, not those of its
	 * specializations.
	 */
	public boolean useOnlyDeclaredMembers();

	public List<com.dravivo.systemwideinterfaces.core.meta.IMetaObject> getMetaObjects();

	public void copyFrom(IRetrievalSchema retrievalSchema);

	public void setDistinct(boolean distinct);

	/**
	 * Each definition is one aggregate row: member name to aggregate function.
	 */
	public void addAggregateRowDefinition(java.util.LinkedHashMap<String, AggregateFunction> aggregateRowDefinition);
	public List<java.util.LinkedHashMap<String, AggregateFunction>> getAggregateRowDefinitions();
}
