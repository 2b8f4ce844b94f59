package com.dravivo;

import com.dravivo.ComparisonCondition.ComparisonOperator;
import com.dravivo.CompoundCondition.BooleanOperator;
import com.dravivo.JoinSpec.JoinType;
import com.dravivo.OrderItem.SortDirection;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.HashSet;
import java.util.Set;

/**
 * Builds a MappedQuery over an association. 
 * Applies the paging and sorting of a schema if there is one. 
 */
public class AssociationFilter 
{
	private final SqlNameMapper nameMapper;
	private final AccessContext accessContext;

	public AssociationFilter(AccessContext accessContext)
	{
		this.accessContext = accessContext;
		this.nameMapper = accessContext.getNameMapper();
	}

	public MappedQuery build(AssociationEnd assoc, IMetaObject targetObject,
		IRetrievalSchema schema)
	{
		QueryExpression query = new QueryExpression();
		// Distinct removes duplicate parent and child pairs from the association table.
		query.setDistinct(true);
		query.setResultTableName(assoc.getAssociation().getName());

		String parentMember = assoc.getSourceColumn();
		String childMember = assoc.getTargetColumn();
		String tableName = assoc.getTableName();

		// Add the only 2 columns that are needed
		MappedColumn parent = new MappedColumn(tableName + "." + parentMember);
		parent.setPathName("parent");
		parent.setLabel("parent");
		MappedColumn child = new MappedColumn(tableName + "." + childMember);
		child.setPathName("child");
		child.setLabel("child");
		ExpressionList columns = new ExpressionList(parent, child);
		query.setColumns(columns);

		// Add the from clause: the association table
		query.setFrom(new SelectItemList(new TableName(tableName)));

		// The target table is joined before the schema is applied, because sorting on target
		// members relies on that join.
		boolean addedJoin = addAssociationJoin(assoc, targetObject, query, child, columns);

		// Apply all relevant settings of the schema
		if (schema != null && (schema.getAmount() > 0 || schema.getOffset() > 0))
		{
			applySchema(targetObject, query, child, schema, addedJoin);
		}

		CompoundCondition where = new CompoundCondition(BooleanOperator.AND);
		where.add(query.createKeyCondition(new MappedColumn(parent.getFullName())));
		query.setWhere(where);

		MappedQuery association = new MappedQuery();
		association.setInlined(true);
		association.setQuery(query);

		return association;
	}

	private void applySchema(IMetaObject targetObject, QueryExpression query, MappedColumn childRef,
		IRetrievalSchema schema, boolean addedJoin)
	{
		// Set limit and offset
		query.setOffset(schema.getOffset());
		query.setLimit(schema.getAmount());

		// Order by
		Set<String> joinedTables = new HashSet<>();

		// When the target table is already joined, members of that table do not need another join.
		if (addedJoin)
			joinedTables.add(targetObject.getName());

		for (ISortExpression sortExpression : schema.getSortExpressions())
		{
			String memberName = sortExpression.getMemberName();
			IMetaPrimitive member = targetObject.getMetaPrimitive(memberName);
			if (member == null)
			{
				throw new ConnectionBusRuntimeException("Cannot order by on " + memberName +
					", because " + targetObject.getName() + " does not have this member.");
			}

			String tableName = nameMapper.findTableName(member.getParent());
			// Each table is joined only once, even when several sort members belong to it.
			if (!joinedTables.contains(member.getParent().getName()))
			{
				joinedTables.add(member.getParent().getName());
				TableName from = new TableName(tableName);
				Join join = new Join(JoinType.INNER);

				join.setFrom(from);

				// Join on the id of the table and register the child reference
				String columnName =
					nameMapper.getColumnName(member.getParent().getName(), "id");
				MappedColumn idColumn = new MappedColumn(tableName + '.' + columnName);

				ComparisonCondition conditionJoin =
					new ComparisonCondition(ComparisonOperator.EQUAL);
				conditionJoin.setLeft(idColumn);
				conditionJoin.setRight(childRef);
				accessContext.registerAlias(childRef);

				CompoundCondition compoundConditionJoin = new CompoundCondition();
				compoundConditionJoin.add(conditionJoin);
				join.setOn(compoundConditionJoin);
				query.addJoin(join);
			}
			OrderBy orderBy = query.getOrderBy();
			if (orderBy == null)
			{
				orderBy = new OrderBy();
				query.setOrderBy(orderBy);
			}
			String columnName = nameMapper.getColumnName(member);
			SelectColumn column = new SelectColumn(tableName + '.' + columnName);
			OrderItem orderItem = new OrderItem(column);
			// Any direction other than ASC sorts descending.
			orderItem.setDirection(ISortExpression.SortDirection.ASC.equals(sortExpression.getDirection())
				? SortDirection.ASCENDING : SortDirection.DESCENDING);
			orderBy.addItem(orderItem);
		}
	}

	/**
	 * Joins the table of the target object if needed and returns whether a join was added.
	 * 
	 * @param assoc
	 * @param targetObject
	 * @param query
	 * @param childRef
	 * @param columns
	 */
	private boolean addAssociationJoin(AssociationEnd assoc, IMetaObject targetObject, QueryExpression query,
		MappedColumn childRef, ExpressionList columns)
	{
		// See if a join is needed; with sub objects the submetaobjectname is selected too
		boolean joinTable =
			targetObject.getSubObjects().size() > 0 || !targetObject.equals(assoc.getTargetObject());
		if (joinTable)
		{
			String tableName = nameMapper.findTableName(targetObject);
			TableName from = new TableName(tableName);
			Join join = new Join(JoinType.INNER);
			join.setFrom(from);

			// Join on the id of the table and register the child reference
			String columnName =
				nameMapper.getColumnName(targetObject.getName(), "id");
			MappedColumn idColumn = new MappedColumn(tableName + '.' + columnName);

			ComparisonCondition conditionJoin = new ComparisonCondition(ComparisonOperator.EQUAL);
			conditionJoin.setLeft(idColumn);
			conditionJoin.setRight(childRef);
			accessContext.registerAlias(childRef);

			CompoundCondition compoundConditionJoin = new CompoundCondition();
			compoundConditionJoin.add(conditionJoin);
			join.setOn(compoundConditionJoin);
			query.addJoin(join);

			if (targetObject.getSubObjects().size() > 0)
			{
				String subObjectColumnName = tableName + "." + nameMapper.getSubMetaObjectColumnName();
				MappedColumn subObjectName = new MappedColumn(subObjectColumnName);
				subObjectName.markSubMetaObjectName();
				subObjectName.setPathName("submetaobjectname");
				columns.add(subObjectName);
			}
		}
		return joinTable;
	}
}
