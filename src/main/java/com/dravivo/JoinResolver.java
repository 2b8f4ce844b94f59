/*
 * Builds inner joins from a main table to the table of another meta object and caches them so that
 * a repeated request reuses the same Join instance. resolve and both register methods share one
 * table-keyed map, and the first join registered under a key wins. Joins are also grouped under
 * their main table name until takeJoins hands them out and removes them. isReused reports what the
 * most recent resolve call found. Both maps stay null until the first registration, so before that
 * takeJoins returns null and resolve always builds a new join.
 */
package com.dravivo;

import com.dravivo.ComparisonCondition.ComparisonOperator;
import com.dravivo.JoinSpec.JoinType;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.collections.map.MultiValueMap;

/**
 * Joins back to objects referenced in the result set and reuses joins that
 * were already created.
 */
public class JoinResolver 
{
	private AccessContext accessContext;
	private SqlNameMapper nameMapper;
	/**
	 * Main table name to every join registered for it; entries leave only through takeJoins.
	 */
	private MultiValueMap joinsByAlias;
	/**
	 * Join key to join, never cleared, so a join taken by takeJoins is still found and reused by
	 * resolve.
	 */
	private HashMap<String, Join> joinsByTable;
	/**
	 * Outcome of the latest resolve only; register does not touch it.
	 */
	private boolean reused;

	public JoinResolver(AccessContext accessContext)
	{
		this.accessContext = accessContext;
		this.nameMapper = accessContext.getNameMapper();
	}

	public void register(String mainTableName, Join join)
	{
		// The key is the name of the join's from table.
		register(mainTableName, join.getFrom().getName(), join);
	}

	public void register(String mainTableName, String joinTableName, Join join)
	{
		// Initialization is delayed until the first join is registered
		if (joinsByTable == null)
		{
			joinsByAlias = new MultiValueMap();
			joinsByTable = new HashMap<String, Join>();
		}
		else if (joinsByTable.containsKey(joinTableName))
			return;

		joinsByTable.put(joinTableName, join);
		joinsByAlias.put(mainTableName, join);
	}
	
	@SuppressWarnings("unchecked")
	public Collection<Join> takeJoins(String tableName)
	{
		Collection<Join> result = null;
		if (joinsByAlias != null)
		{
			// Null when nothing is registered for this table; the collection stays with the caller
			// after its key is removed.
			result = joinsByAlias.getCollection(tableName);
			// Make sure they are removed
			joinsByAlias.remove(tableName);
		}
		return result;
	}

	public Join resolve(IMetaObject mainObject, IMetaObject sideObject, String mainTableName)
	{
		String sideTableName = nameMapper.findTableName(sideObject);
		// Create unique relation

		String relation = mainTableName + "__" + sideTableName;
		// Check if already registered as join
		Join result = joinsByTable != null ? joinsByTable.get(relation) : null;
		// Example: main table "orders" and side table "customer" give the key "orders__customer",
		// so a second call for the same pair returns the first Join.
		if (result == null)
		{
			reused = false;
			// Use an alias for the side
			String joinAlias =
				accessContext.getNameMapper().toDbName("dj" + accessContext.nextAliasIndex() + sideObject.getName());

			result = new Join(JoinType.INNER);
			result.setFrom(new TableName(sideTableName, joinAlias));

			CompoundCondition joinCondition = new CompoundCondition();
			result.setOn(joinCondition);

			ComparisonCondition equals = new ComparisonCondition(ComparisonOperator.EQUAL);
			joinCondition.add(equals);

			String sideColumnName = nameMapper.getColumnName(sideObject.getName(), "id");

			MappedColumn sideColumn = new MappedColumn(joinAlias + '.' + sideColumnName);

			String mainColumnName = nameMapper.getColumnName(mainObject.getName(), "id");

			MappedColumn mainColumn = new MappedColumn(mainTableName + '.' + mainColumnName);
			// The ON condition compares the side alias's id column with the main table's id
			// column.
			accessContext.registerAlias(mainColumn);

			equals.setLeft(sideColumn);
			equals.setRight(mainColumn);

			// Registered under the relation key rather than the side table name, so the cache
			// lookup above finds it next time.
			register(mainTableName, relation, result);
		}
		else
		{
			reused = true;
		}
		return result;
	}

	public boolean isReused()
	{
		return reused;
	}

}
