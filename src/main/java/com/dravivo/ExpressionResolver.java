/*
 * Turns a column reference in a query into a PrimitiveBinding. resolvePath first looks for a query
 * item of that name in this query and then in its parents, reusing that item's path. Otherwise
 * resolveFromSource chooses the table by the number of parts: the main location, a named from
 * location, or a longer path joined onto the query. For a longer path an existing join is reused
 * where possible, or a new join with a generated alias is registered. resolveMember then binds the
 * last part as id, an attribute, an owner or changedBy association, submetaobjectname, or a
 * forward or "@" backward association.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ExpressionResolver
{
	/**
	 * joinTypeIfOuter is used only when a reference of three or more parts needs a new join.
	 */
	public static PrimitiveBinding resolvePath(AccessContext queryBlock, SelectColumn columnRef, JoinSpec.JoinType joinTypeIfOuter)
	{
		AccessContext context = queryBlock;
		// Check whether the name refers to an item of this query or of one of its parents.
		Expression expression = queryBlock.getElementByName(columnRef.getName());
		if (expression == null)
		{
			// Walks outward through the parent queries. context ends on the query that owns the
			// item, and it is used only when an item was found.
			while (context.getParentMapping() != null)
			{
				context = context.getParentMapping();
				expression = context.getElementByName(columnRef.getName());
				if (expression != null)
					break;
			}
		}
		PrimitiveBinding result;
		// An item named id (any case) is ignored, so id is always resolved against the from
		// locations. That path returns null for a placeholder main location.
		if (expression == null || "id".equalsIgnoreCase(columnRef.getName()))
		{
			result = resolveFromSource(queryBlock, columnRef, joinTypeIfOuter);
		}
		else
		{
			// Reuse a path expression item (also when wrapped in an aggregate), or create one for the same path.
			Expression pathEx;
			// A MappedColumn, or an aggregate over one, is reused as is; any other item is
			// replaced by a new MappedColumn carrying the reference's full name, alias and
			// members.
			if (expression instanceof MappedColumn)
				pathEx = expression;
			else if (expression instanceof AggregateExpression && ((AggregateExpression)expression).getExpression() instanceof MappedColumn)
				pathEx = expression;
			else
			{
				pathEx = new MappedColumn(columnRef.getFullName(), columnRef.getAlias());
				((SelectColumn)pathEx).setMembers(columnRef.getMembers());
			}
			// The recorded context is the query that owns the item, which may be a parent query.
			result = new PrimitiveBinding(pathEx, null);
			result.setAccessContext(context);
		}
		// When an item was reused, this sets the operator on that existing item itself, not on a
		// copy.
		if (result != null && columnRef.getOperator() != null)
			result.getExpression().setOperator(columnRef.getOperator());
		return result;
	}

	private static PrimitiveBinding resolveFromSource(AccessContext queryBlock, SelectColumn columnRef, JoinSpec.JoinType joinTypeIfOuter)
	{
		AccessContext context = queryBlock;
		Map<String, CachedQuery> lookup = context.getFromLocations();
		CachedQuery alias = null;
		TableName location = null;
		switch (columnRef.getColumnCount())
		{
		// One part names a member of the main from location, and its alias is looked up under that
		// location's name.
		case 1:
			location = (TableName)context.getMainFrom();
			alias = lookup.get(location.getName());
			// A main location whose full name is "?" gives null, which resolvePath passes on
			// unchanged.
			if (location.getFullName().equals("?"))
				return null; // placeholder table
			break;
		// Two parts: the first names a from location, searched in this query and then in each
		// parent. context moves to the query that owns it, so the member is bound there.
		case 2:
			String tableName = columnRef.getObjectName();
			alias = lookup.get(tableName);
			if (alias == null)
			{
				while (context.getParentMapping() != null)
				{
					context = context.getParentMapping();
					alias = context.getFromLocations().get(tableName);
					if (alias != null)
						break;
				}
			}
			if (alias == null)
			{
				throw new ConnectionBusRuntimeException(
					"Object name '" + tableName + "' doesn't refer to a valid from location.");
			}
			location = alias.getPath();
			break;
		// Three or more parts: the table path is the full name without the last column and the one
		// separator before it. For a/b/c with last column c, lastIndexOf gives 4, the prefix
		// length is 3 and the prefix is a/b.
		default:
			int prefixLength = StringUtils.lastIndexOf(columnRef.getFullName(), columnRef.getLastColumn()) - 1;
			String prefix = columnRef.getFullName().substring(0, prefixLength);
			location = resolveQueryTable(context, joinTypeIfOuter, prefix);
			// The alias is looked up in this query's own locations. A join created for the prefix
			// has already been registered there by createJoinAlias.
			alias = lookup.get(location.getName());
			break;
		}
		// A null location from any case is reported with the reference's full name.
		if (location == null)
		{
			throw new ConnectionBusRuntimeException("Error on finding meta object of location "
					+ columnRef.getFullName());
		}
		return resolveMember(context, alias, location, columnRef.getLastColumn());
	}

	/**
	 * Resolves a path to a table of the query, reusing an existing join where possible.
	 */
	private static TableName resolveQueryTable(AccessContext context, JoinSpec.JoinType joinType, String location)
	{
		// For location a/b/c and an existing join on a/b, the remainder "/c" is appended to that
		// join's name and resolved again. A join on exactly a/b/c is returned as is, and with no
		// match a new join is created.
		TableName target = findExistingJoin(context, location);
		if (target == null)
		{
			target = createJoinAlias(context, context.getQuery(), location, joinType);
		}
		else if (location.length() > target.getFullName().length())
		{
			target = resolveQueryTable(context, joinType, target.getName()
				+ location.substring(target.getFullName().length()));
		}
		return target;
	}

	/**
	 * Resolves a member name of the given alias. The context may be a subquery or the current query.
	 */
	private static PrimitiveBinding resolveMember(AccessContext context, CachedQuery alias, TableName location,
			String memberName)
	{
		PrimitiveBinding result;
		// id is matched in any case and bound to the alias's own id member rather than looked up
		// as an attribute.
		if (memberName.equalsIgnoreCase("id"))
		{
			result = idColumn(context, alias);
		}
		else
		{
			IMetaObject entity = alias.getMetaObject();
			IMetaPrimitive primitive = entity.getMetaPrimitive(memberName);
			ColumnMapper mapper = new ColumnMapper(context, location, entity);
			// Checks run in this order: a real attribute of the entity, then the two System names
			// (exact case), then submetaobjectname (any case). Anything else must be an
			// association, or resolveAssociation throws.
			if (primitive != null)
			{
				alias.markResolved();
				result = mapper.bind(context, new ColumnReference(primitive), false);
			}
			else if (memberName.equals("System.owner") ||
					memberName.equals("System.changedBy"))
			{
				result = resolveParentAssociation(context, alias, memberName, mapper);
			}
			else if (memberName.equalsIgnoreCase("submetaobjectname"))
			{
				result = resolveSubMetaObjectName(context, alias, memberName, mapper);
			}
			else
			{
				result = resolveAssociation(entity, memberName, mapper, location);
			}
		}
		return result;
	}

	private static PrimitiveBinding idColumn(AccessContext context, CachedQuery alias)
	{
		// The id member gets a single association step for the alias's own object and alias. It is
		// then registered with the context and marked absolute.
		MappedColumn pathEx = alias.getIdMember();
		
		AssociationReference ref = new AssociationReference(alias.getMetaObject());
		ref.setAlias(alias.getAlias());
		pathEx.setMembers(new AssociationReference[] { ref });
		context.registerAlias(pathEx);
		PrimitiveBinding result = new PrimitiveBinding(pathEx, null);
		result.setAbsolute(true);
		return result;
	}

	private static PrimitiveBinding resolveParentAssociation(AccessContext context, CachedQuery alias, String memberName,
			ColumnMapper mapper)
	{
		alias.markResolved();
		IMetaObject entity = alias.getMetaObject();
		// The owner and changedBy associations are looked up on the root of the inheritance chain,
		// reached by following super objects until there is none.
		while (entity.getSuperObject() != null)
		{
			entity = entity.getSuperObject();
		}
		IMetaAssociation association = entity.getMetaAssociationParent(memberName);
		PrimitiveBinding result = mapper.bind(context, new ColumnReference(association), true);
		result.setAbsolute(true);
		return result;
	}

	private static PrimitiveBinding resolveSubMetaObjectName(AccessContext context, CachedQuery alias, String memberName,
			ColumnMapper mapper)
	{
		alias.markResolved();
		// apply on base
		IMetaObject meta = alias.getMetaObject();
		// Only an object without sub objects is moved to its root; an object that has sub objects
		// keeps its own meta object.
		if (meta.getSubObjects().size() == 0)
		{
			while (meta.getSuperObject() != null)
			{
				meta = meta.getSuperObject();
			}
		}
		ColumnReference member = new ColumnReference(meta, memberName);
		PrimitiveBinding result = mapper.bind(context, member, false);
		((SelectColumn)result.getExpression()).markSubMetaObjectName();
		return result;
	}

	private static PrimitiveBinding resolveAssociation(IMetaObject entity, String memberName, ColumnMapper mapper,
			TableName location)
	{
		String associationName = memberName;
		boolean isBack = false;
		// A leading "@" marks the association as followed backwards. The "@" is stripped for the
		// lookup, but the error message keeps the name as given.
		if (memberName.startsWith("@"))
		{
			isBack = true;
			associationName = memberName.substring(1);
		}
		IMetaAssociation association = MetaLookup.getMetaAssociation(entity, associationName);
		if (association == null)
			throw new ConnectionBusRuntimeException("Entity '" + entity.getName() + "' doesn't contain association '"
					+ memberName + "'. Entity is used in path '" + location.getFullName() + "'.");
		PrimitiveBinding result = mapper.bindAssociation(association, isBack);
		result.setAbsolute(true);
		return result;
	}

	/**
	 * Creates an alias with a join for the given path.
	 */
	private static TableName createJoinAlias(AccessContext context, QueryExpression query,
	                                            String name, JoinSpec.JoinType joinType)
	{
		Join joinClause = new Join(joinType);
			
		TableName target = new TableName(name);
		StringBuilder alias = new StringBuilder();
		// The alias is "j", then the context's next alias index, then the path's last part, fitted
		// by the name mapper; index 3 and last part b give j3b before mapping.
		alias.append('j');
		alias.append(context.nextAliasIndex());
		alias.append(target.getLastColumn());
		target.setAlias(context.getNameMapper().toDbName(alias.toString()));
		joinClause.setFrom(target);
		// Registered by name so that resolveFromSource's lookup in this query finds the alias for
		// the new table.
		context.addFromLocation(target.getName(), target);
		// Adding the join to the query is what findExistingJoin searches, so a later reference on
		// the same path or a longer one reuses it.
		query.addJoin(joinClause);
		return target;
	}

	private static TableName findExistingJoin(AccessContext context, String location)
	{
		TableName result = null;
		FromClause joins = context.getQuery().getJoins();
		
		if (joins != null)
		{
			if (joins.size() > 0)
			{
				for (Join join : joins.getItems())
				{
					TableName target = join.getFrom();
					if (target.getFullName() != null)
					{
						// The first join wins, on the same path or on a prefix of the location.
						if (target.getFullName().equals(location) || matchesJoinPath(join, location))
						{
							result = target;
							break;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * The appended "/" keeps location a/bc from matching a join on a/b.
	 */
	private static boolean matchesJoinPath(Join join, String location)
	{
		// Only joins without an ON clause count. Table "a/b" matches location "a/b" and "a/b/c",
		// because "/" is appended to both first.
		return (location + "/").startsWith(join.getFrom().getFullName() + "/") && join.getOn() == null;
	}
}
