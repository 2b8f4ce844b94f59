/*
 * Turns a selector path from an OQL query into a column reference and adds join elements to the
 * query when the path runs through associations. resolvePath first looks for a user-defined select
 * column in the context and its parents. Otherwise resolveMetaPath picks the owning from location
 * by path length, and resolveMember maps the last element to an id, primitive, parent association,
 * sub-object or association column through ColumnJoinBuilder. An existing join is reused on an
 * exact or prefix name match before a new one with a generated alias is appended, so later paths
 * with the same prefix share that join.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class JoinPathResolver {

	/**
	 * Resolves a SelectorLocation to a ColumnReference. This path can be a
	 * datamember, association or a subObject.
	 * <p/>
	 * <p>When the passed SelectorLocation is a user defined select column
	 * (other than the id), a SecureSelectorLocation for that column is returned.</p>
	 * <p/>
	 * <p>Otherwise the path is resolved against the meta model, adding joins
	 * to the query where needed.</p>
	 *
	 * @param context  - the context
	 * @param path     - the SelectorLocation which should be resolved
	 * @param joinType - the join type used for joins that have to be added
	 * @return a ColumnReference object, or null if the path is undefined.
	 */
	public static ColumnReference resolvePath(QueryContext context, SelectorLocation path, JoinOperator.JoinOperatorType joinType) {
		ColumnReference columnReference;
		SelectColumn selectColumn;
		QueryContext searchContext = context;

		// Search outward through parent contexts; searchContext ends on the context that holds the
		// match, or on the outermost one if none matches.
		selectColumn = context.findSelectColumn(path.getUniqueName());
		while ((selectColumn == null) && (searchContext.getParent() != null)) {
			searchContext = searchContext.getParent();
			selectColumn = searchContext.findSelectColumn(path.getUniqueName());
		}

		// A user defined column is selected.
		if ((selectColumn != null) && !"id".equalsIgnoreCase(path.getUniqueName())) {
			// Wrap the match as a SecureSelectorLocation unless it already is one or is an
			// aggregate over one. The wrapper takes the path's name, alias and security column
			// names, not those of the found column.
			if ((!(selectColumn instanceof SecureSelectorLocation))
					&& (!(selectColumn instanceof AggregateExpr) || !(((AggregateExpr) selectColumn).getExpr() instanceof SecureSelectorLocation))) {
				selectColumn = new SecureSelectorLocation(path.getName(), path.getAlias());
				Set<SelectColumnInfo> pathInfo = path.getSecurityColumnNames();
				((SecureSelectorLocation) selectColumn).setSecurityColumnNames(pathInfo);
			}
			columnReference = new ColumnReference(selectColumn, null);
			// Record the context where the column was found, which may be a parent of the caller's
			// context.
			columnReference.setContext(searchContext);
		} else {
			// An id path always goes this way, even when a select column named id exists.
			columnReference = resolveMetaPath(context, path, joinType);
		}

		// Copy the path's operator type onto the resolved column; a null reference for an
		// undefined path skips this.
		if ((columnReference != null) && (path.getOperatorType() != null)) {
			columnReference.getColumn().setOperatorType(path.getOperatorType());
		}
		return columnReference;
	}

	/**
	 * Chooses the from location that owns the last path element, then resolves that element
	 * against it.
	 */
	private static ColumnReference resolveMetaPath(QueryContext baseContext, SelectorLocation path, JoinOperator.JoinOperatorType joinType) {
		QueryContext context = baseContext;
		Map<String, FromEntry> entries = context.getFromsByName();
		FromLocation location;
		FromEntry fromEntry;
		// One element is a member of the current from, two elements are alias.member, and more
		// elements are a nested path whose prefix may need joins.
		switch (path.size()) {
		case 1:
			location = (FromLocation) context.getCurrentFrom();
			fromEntry = entries.get(location.getUniqueName());
			if (location.getName().equals("?")) { // if object is undefined/null, the path should stay undefined/null too
				return null;
			}
			break;
		case 2: {
			String from = path.getFirstElement();
			fromEntry = entries.get(from);
			// The alias may belong to an enclosing query, so walk up the parents. context is left
			// on the defining context, and the member is later resolved in that context; if no
			// parent defines the name, an exception is thrown.
			if (fromEntry == null) {
				while ((context.getParent() != null)) {
					context = context.getParent();
					fromEntry = context.getFromsByName().get(from);
					if (fromEntry != null) {
						break;
					}
				}
				if (fromEntry == null) {
					throw new ConnectionBusRuntimeException("Object name '" + from + "' doesn't refer to a valid from location.");
				}
			}
			location = fromEntry.getFromLocation();
			break;
		}
		default: {
			// The prefix is the name up to the separator before the last element. For example, in
			// 'a.b.c' lastIndexOf('c') is 4, so len is 3 and fromName is 'a.b'.
			int len = StringUtils.lastIndexOf(path.getName(), path.getLastElement()) - 1;
			String fromName = path.getName().substring(0, len);
			location = JoinPathResolver.findOrCreateFrom(context, joinType, fromName);
			// Looked up by the location's unique name in the from map read at the start of this
			// method.
			fromEntry = entries.get(location.getUniqueName());
		}
		}

		// In the two-element case the location comes from the found from entry and is checked here
		// before it is used.
		if (location == null) {
			throw new ConnectionBusRuntimeException("Error on finding meta object of location " + path.getName());
		}

		// Only the last element is resolved here; all earlier elements were used up in choosing
		// the from location.
		return JoinPathResolver.resolveMember(context, fromEntry, location, path.getLastElement());
	}

	/**
	 * Returns a join that covers currentFrom, creating one when none matches. When the found join
	 * covers only a prefix, the rest of the path is rewritten relative to that join's alias and
	 * resolved again. For example, a join named 'a.b' with alias J and currentFrom 'a.b.c'
	 * recurses on 'J.c'.
	 */
	private static FromLocation findOrCreateFrom(QueryContext context, JoinOperator.JoinOperatorType joinType, String currentFrom) {
		FromLocation location = JoinPathResolver.findJoinLocation(context, currentFrom);
		if (location == null) {
			location = JoinPathResolver.addJoinElement(context, context.getQuery(), currentFrom, joinType);
		} else if (currentFrom.length() > location.getName().length()) {
			String prevName = location.getAlias() + currentFrom.substring(location.getName().length());
			location = JoinPathResolver.findOrCreateFrom(context, joinType, prevName);
		}
		return location;
	}

	/**
	 * The checks run in order: id (any case) first, then a primitive of the meta object, then the
	 * exact names System.owner and System.changedBy, then submetaobjectname (any case), and
	 * anything else is treated as an association. Because of this order, a primitive with one of
	 * the special names is resolved as a primitive.
	 */
	private static ColumnReference resolveMember(QueryContext context, FromEntry fromEntry, FromLocation location, String memberName) {
		ColumnReference columnReference;
		if (memberName.equalsIgnoreCase("id")) {
			columnReference = JoinPathResolver.resolveId(context, fromEntry);
		} else {
			IMetaObject metaObject = fromEntry.getMetaObject();
			IMetaPrimitive primitive = metaObject.getMetaPrimitive(memberName);
			ColumnJoinBuilder builder = new ColumnJoinBuilder(context, location, metaObject);

			if (primitive != null) {
				// Mark the from entry before its column is built; the parent-association and
				// sub-object branches mark the entry too, while the id and association branches
				// mark the returned reference.
				fromEntry.mark();
				columnReference = builder.getOrCreateColumn(context, new MetaTarget(primitive), false);
			} else if (memberName.equals("System.owner") || memberName.equals("System.changedBy")) {
				columnReference = resolveParentAssociation(context, fromEntry, memberName, builder);
			} else if (memberName.equalsIgnoreCase("submetaobjectname")) {
				columnReference = resolveSubObject(context, fromEntry, memberName, builder);
			} else {
				columnReference = resolveAssociation(metaObject, memberName, builder, location);
			}
		}
		return columnReference;
	}

	/**
	 * Reuses the from entry's id column, attaches security info built from the entry's meta object
	 * and effective alias, adds the column to the context's select columns and returns a marked
	 * reference.
	 */
	private static ColumnReference resolveId(QueryContext context, FromEntry fromEntry) {
		SecureSelectorLocation idColumn = fromEntry.getIdColumn();

		SelectColumnInfo info = new SelectColumnInfo(fromEntry.getMetaObject());
		info.setFromAlias(fromEntry.getEffectiveAlias());
		idColumn.setSecurityColumnNames(info);
		context.addSelectColumn(idColumn);

		ColumnReference reference = new ColumnReference(idColumn, null);
		reference.setMarked(true);
		return reference;
	}

	/**
	 * The owner and changedBy associations are looked up on the root of the super-object chain, so
	 * a subclass resolves to the association declared on its topmost ancestor.
	 */
	private static ColumnReference resolveParentAssociation(QueryContext context, FromEntry fromEntry, String memberName, ColumnJoinBuilder builder) {
		fromEntry.mark();
		IMetaObject metaObject = fromEntry.getMetaObject();
		while (metaObject.getSuperObject() != null) {
			metaObject = metaObject.getSuperObject();
		}
		IMetaAssociation association = metaObject.getMetaAssociationParent(memberName);
		ColumnReference reference = builder.getOrCreateColumn(context, new MetaTarget(association), true);
		reference.setMarked(true);
		return reference;
	}

	/**
	 * Builds the column for the sub-object name from the entry's own meta object when it has
	 * sub-objects; an object with no sub-objects climbs to its root first. The resulting column is
	 * then opened with setAccessToAll.
	 */
	private static ColumnReference resolveSubObject(QueryContext context, FromEntry fromEntry, String subObjectVar, ColumnJoinBuilder builder) {
		fromEntry.mark();
		IMetaObject metaObject = fromEntry.getMetaObject();
		if (metaObject.getSubObjects().size() == 0) {
			while (metaObject.getSuperObject() != null) {
				metaObject = metaObject.getSuperObject();
			}
		}

		ColumnReference reference = builder.getOrCreateColumn(context, new MetaTarget(metaObject, subObjectVar), false);
		((SelectorLocation) reference.getColumn()).setAccessToAll();
		return reference;
	}

	/**
	 * A leading '@' sets toParent and is removed before the lookup, while the error message still
	 * shows the name as given. An unknown association throws instead of returning null.
	 */
	private static ColumnReference resolveAssociation(IMetaObject metaObject, String memberName, ColumnJoinBuilder builder, FromLocation location) {
		String name = memberName;
		boolean toParent = false;
		if (name.startsWith("@")) {
			toParent = true;
			name = name.substring(1);
		}

		IMetaAssociation association = MetaLookup.findAssociation(metaObject, name);
		if (association == null) {
			throw new ConnectionBusRuntimeException("Entity '" + metaObject.getName() + "' doesn't contain association '" + memberName + "'. Entity is used in path '"
					+ location.getName() + "'.");
		}

		ColumnReference reference = builder.createAssociationColumn(association, toParent);
		reference.setMarked(true);
		return reference;
	}

	/**
	 * Creates a join of the given type for the path. Its alias starts from 'j', the context's join
	 * index and the path's last element, and is passed through the name generator. The location is
	 * then registered in the context under its unique name and the join is appended to the query.
	 */
	private static FromLocation addJoinElement(QueryContext context, SelectQuery query, String path, JoinOperator.JoinOperatorType joinType) {
		JoinClauseElement element = new JoinClauseElement(joinType);

		FromLocation location = new FromLocation(path);
		String name = "j" + context.getJoinIndex() + location.getLastElement();
		location.setAlias(context.getNames().generate(name));
		element.setFromLocation(location);

		context.putFromLocation(location.getUniqueName(), location);
		query.addJoin(element);
		return location;
	}

	private static FromLocation findJoinLocation(QueryContext context, String from) {
		FromLocation result = null;

		JoinClause joinClause = context.getQuery().getJoin();
		// A missing or empty join clause yields null, which makes findOrCreateFrom add a new join.
		if ((joinClause != null) && (joinClause.size() > 0)) {
			for (JoinClauseElement element : joinClause.getElements()) {
				FromLocation loc = element.getFromLocation();
				// Exact or prefix match on the join's name; the first matching join wins.
				if ((loc.getName() != null) && (loc.getName().equals(from) || JoinPathResolver.matchesJoin(element, from))) {
					result = loc;
					break;
				}
			}
		}
		return result;
	}

	private static boolean matchesJoin(JoinClauseElement join, String from) {
		// The "/" appended to both stops a join named "Order" from matching "Orders"; joins with
		// their own WHERE clause are not reused.
		if (!(from + "/").startsWith(join.getFromLocation().getName() + "/"))
			return false;
		if (join.getWhereClause() != null)
			return false;
		return true;
	}
}
