package com.dravivo;

import com.dravivo.ComparisonCondition.ComparisonOperator;
import com.dravivo.JoinSpec.JoinType;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.Map;

/**
 * Resolves a column reference for a specific {@link TableName}
 */
public class ColumnMapper 
{
	private final SqlNameMapper nameMapper;
	private final AccessContext accessContext;
	private final TableName tableName;
	private final IMetaObject owner;

	public ColumnMapper(AccessContext accessContext, TableName tableName, IMetaObject owner)
	{
		this.tableName = tableName;
		this.owner = owner;
		this.accessContext = accessContext;
		this.nameMapper = accessContext.getNameMapper();
	}

	public PrimitiveBinding bind(AccessContext context, ColumnReference ref, boolean selectCol)
	{
		Map<String, PrimitiveBinding> bindings = context.getPrimitiveBindings();
		// Bindings are cached per table name and member name, so one member reached through two
		// aliases gets two bindings.
		String mapKey = tableName.getName() + ":" + ref.getName();
		PrimitiveBinding binding = bindings.get(mapKey);
		if (binding != null)
		{
			// A selected column only needs an alias; otherwise the binding is copied
			if (selectCol)
			{
				Expression expr = binding.getExpression();
				String alias = expr.getAlias();
				if (alias == null || alias.equals(""))
				{
					String columnName = nameMapper.getColumnName(ref);
					// Set the alias on the binding to table name (might not match the table name of
					// the caller)
					expr.setAlias(tableName.getName() + "." + columnName);
				}
			}
			else
			{
				// The column is already selected and bound. If this linked here
				// too, we 'clone' the member. This is a expression that yields
				// the same
				binding = binding.copy();
				// We also need to copy the select column.
				binding.setExpression(binding.getExpression().copy());
			}
		}
		else
		{
			// Create a new column binding
			IMetaObject objectToResolve = ref.getOwner();

			String owningTableName = nameMapper.findTableName(objectToResolve);
		
			String tableNameForColumn;
			Join joinFromClause;
			boolean reversedForCachedQuery;

			if (owner.equals(objectToResolve))
			{
				// An aliased table has a name different from its base name, and the alias must
				// then qualify the column.
				if (isAliased(tableName))
				{
					tableNameForColumn = tableName.getAlias();
				}
				else
				{
					tableNameForColumn = owningTableName;
				}
				joinFromClause = null;
				reversedForCachedQuery = false;
			}
			else
			{
				// A member owned by another object is reached through a join on the id, which the
				// JoinResolver reuses per table pair.
				String queryTableName =
					new CachedQuery(context.getCore(), nameMapper, tableName).getAlias();
				Join join = context.getJoinResolver().resolve(owner, objectToResolve, queryTableName);
				
				reversedForCachedQuery = true;
				tableNameForColumn = join.getFrom().getName();
				joinFromClause = join;
			}

			String columnName = nameMapper.getColumnName(ref);
			MappedColumn mappedColumn = null;
			if (selectCol)
			{
				// Select aliases take the form c, query number, table name, underscore, column;
				// for query 3 on table t with column n this gives c3t_n before toDbName adjusts
				// it.
				StringBuilder b = new StringBuilder();
				b.append("c");
				b.append(context.nextAliasIndex());
				b.append(tableName.getName());
				b.append('_');
				b.append(columnName);
				// Make sure that the alias is valid in the configured database type
				String alias = nameMapper.toDbName(b.toString());
				mappedColumn = new MappedColumn(tableNameForColumn + "." + columnName, alias);
			}
			else
			{
				mappedColumn = new MappedColumn(tableNameForColumn + "." + columnName);
			}

			mappedColumn.setPathName(ref.getName());

			AssociationReference memberRef = null;
			if (ref.getPrimitive() != null)
			{
				memberRef = new AssociationReference(ref.getPrimitive());
			}
			else if (ref.getAssociation() != null)
			{
				memberRef = new AssociationReference(ref.getAssociation());
			}

			if(memberRef != null)
			{
				memberRef.setAlias(tableNameForColumn);
				memberRef.setObject(owner);
				mappedColumn.setMembers(memberRef);
			}

			if (reversedForCachedQuery)
				binding = new PrimitiveBinding(mappedColumn, joinFromClause, tableNameForColumn);
			else
				binding = new PrimitiveBinding(mappedColumn, joinFromClause);
			binding.setAccessContext(context);
			
			// The binding is stored before the meta primitive is set, so the cached binding shares
			// this same mappedColumn.
			bindings.put(mapKey, binding);

			if (ref.getPrimitive() != null)
			{
				mappedColumn.setMetaPrimitive(ref.getPrimitive());
			}
		}
		return binding;
	}

	public PrimitiveBinding bindAssociation(IMetaAssociation assoc, boolean reversed)
	{
		AssociationEnd associationEnd = new AssociationEnd(accessContext.getCore(), nameMapper, assoc, owner, reversed);

		Join join = new Join(JoinType.INNER);

		String relation = nameMapper.findAssociationTableName(assoc);
		String joinAlias =
			accessContext.getNameMapper().toDbName("c" + accessContext.nextAliasIndex() + assoc.getName());

		TableName relationTable = new TableName(relation, joinAlias);
		join.setFrom(relationTable);

		CompoundCondition joinCondition = new CompoundCondition();
		join.setOn(joinCondition);

		ComparisonCondition equals = new ComparisonCondition(ComparisonOperator.EQUAL);
		joinCondition.add(equals);

		// Left hand side of the join is the source column of the association
		String sourceColumn = associationEnd.getSourceColumn();

		// The association table is joined on its source column and the id of the owner.
		MappedColumn left = new MappedColumn(joinAlias + "." + sourceColumn);

		// Right hand side is the id column of the owner, using the alias of the table if it has one
		String ownerTableName;

		if (isAliased(tableName))
		{
			ownerTableName = tableName.getAlias();
		}
		else
		{
			ownerTableName = nameMapper.findTableName(owner);
		}

		String ownerColumn = nameMapper.getColumnName(owner.getName(), "id");
		MappedColumn right = new MappedColumn(ownerTableName + '.' + ownerColumn);
		accessContext.registerAlias(right);

		equals.setLeft(left);
		equals.setRight(right);

		MappedColumn columnRef = new MappedColumn(joinAlias + "." + associationEnd.getTargetColumn());

		AssociationReference reference = new AssociationReference(assoc);
		reference.setAlias(joinAlias);
		reference.setLabel(ownerTableName);
		reference.setObject(owner);
		// The tag is set only when the owner is the parent of the association.
		if (assoc.getParent().equals(owner))
		{
			reference.setTag(ownerTableName);
		}
		columnRef.setMembers(reference);

		// Add the association reference to the relation table
		relationTable.setMembers(reference);

		PrimitiveBinding result = new PrimitiveBinding(columnRef, join, ownerTableName);
		result.setAssociation(assoc);
		result.setObject(associationEnd.getTargetObject());
		return result;
	}

	/**
	 * Returns true if a query is aliased.
	 * 
	 * @param queryTableName
	 */
	private boolean isAliased(TableName queryTableName)
	{
		// A table counts as aliased when its name differs from its base name.
		return !queryTableName.getName().equals(queryTableName.getObjectName());
	}
}
