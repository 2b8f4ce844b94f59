/*
 * Turns the access rules of entities into security conditions for a query. buildResult gathers
 * row-level conditions for a retrieved entity, its sub entities and the parents of requested
 * associations. buildColumnSecurity gathers member-level conditions for one select column and
 * throws when no rule grants access. Both pass each entity through addObjectRights or
 * addColumnRights, which split the rules into unconditional ones and ones with an XPath
 * constraint, then feed a WhereClauseCollector with forced flags, type terms, condition groups or
 * references. An XPath rule becomes either an inline where clause merged into the current query or
 * an EXISTS/IN sub query that is translated with security disabled.
 */
package com.dravivo;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaObjectAccess;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.core.component.ICore;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IMetaAssociationSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import scala.collection.JavaConversions;

/**
 * Builds the security where clauses for object and member access rules of a query.
 */
public class RetrieveRightsBuilder {
	/**
	 * Supplies context, setup, names, parser and column infos, and is also changed while building:
	 * selectors, from locations, join elements and referenced aliases are registered on it.
	 */
	private final QueryContext accessContext;
	/**
	 * When true, every XPath rule set is also recorded as a condition group, and XPath rules are
	 * processed even when unconditional rules exist for the same entity.
	 */
	private final boolean includeOwnerRights;
	/**
	 * Read by buildAccessItem: when set, a single XPath rule on an entity without sub entities is
	 * inlined as a where clause instead of a sub query.
	 */
	private boolean checkAccess;
	/**
	 * When set, no conditions are built; the rights methods only record which access rules were
	 * referenced.
	 */
	private boolean skipRights;
	/**
	 * When set, the id location of access items is resolved through an inner join path instead of
	 * being taken from the select column or a table alias.
	 */
	private boolean joinMode;
	/**
	 * Created lazily by getAssociationLocation and kept for this builder's lifetime; null
	 * locations are cached too, because the lookup tests containsKey.
	 */
	private Map<String, SelectorLocation> locationCache;
	private final ICore core;

	public RetrieveRightsBuilder(QueryContext accContext, boolean includeOwnerRights) {
		this.accessContext = accContext;
		this.core = accContext.getCore();
		this.includeOwnerRights = includeOwnerRights;
	}

	// Collects the object security of mo, its sub objects and the association parents of the retrieval schema
	public WhereClauseCollector buildResult(IMetaObject mo, Set<UUID> originalGroups) {
		IContext context = accessContext.getContext();
		WhereClauseCollector collector = new WhereClauseCollector(accessContext.getSetup().isCascade());
		// Without applicable security the collector is returned forced and without items, the same
		// flag that unconditional rules set.
		if (!isSecurityApplicable()) {
			collector.setForced(true);
			return collector;
		}
		// With sub entities, each rule is tied to one entity name by an equality term; without
		// them, an unconditional rule simply forces the collector.
		boolean inheritanceResolved = mo.getSubObjects().size() > 0;
		// A null member name makes these object-level rules, and mo serves as rules source, owner
		// and group at once.
		addObjectRights(context, collector, mo, mo, mo, null, inheritanceResolved, null);
		if (inheritanceResolved) { // Also handle all sub object, as every entity needs to be in the query
			for (IMetaObject subClass : mo.getSubObjects()) {
				// Each sub entity is evaluated with mo as owner, so its terms and sub queries use
				// mo's selector and table alias.
				addObjectRights(context, collector, subClass, mo, mo, null, true, null);
			}
			// When the position equals the count of evaluated entities, for example 3 for mo with
			// two sub entities, the per-type items are dropped and the collector is forced
			// instead.
			if (mo.getSubObjects().size() + 1 == collector.getPosition()) {
				collector.clearItems();
				collector.setForced(true);
			}
		}
		IRetrievalSchema schema = accessContext.getRetrievalSchema(); // Also evaluate any required association parents
		if (schema != null && schema.getMetaAssociationSchemas() != null) {
			for (IMetaAssociationSchema ams : schema.getMetaAssociationSchemas()) {
				IMetaAssociation ma = MetaLookup.findAssociation(mo, ams.getMetaAssociationName());
				// Associations owned by both sides are skipped; for the others the parent entity's
				// rules apply, with the association name as member.
				if (ma != null && !IMetaAssociation.AssociationOwner.BOTH.equals(ma.getOwner())) {
					IMetaObject parentMo = ma.getParent();
					if (ams.getRetrievalSchema() != null) {
						String name = ams.getRetrievalSchema().getMetaObjectName();
						// A nested schema that names an entity other than the association parent
						// replaces the parent with that entity.
						if (name != null && !parentMo.getName().equals(name)) {
							parentMo = MetaLookup.findMetaObject(core, name);
						}
					}
					// The parent is its own owner, the retrieved entity is the group, and
					// inheritance is not resolved, so an unconditional parent rule only forces the
					// collector.
					addObjectRights(context, collector, parentMo, parentMo, mo, ma.getName(), false, null);
				}
			}
		}
		// Referenced ids are compared as sets, so order does not matter, but one extra or missing
		// id keeps all items.
		if (originalGroups != null && collector.hasItems() && originalGroups.equals(collector.getReferencedIds())) {
			collector.clearItems(); // Shortcut in case only exactly the same groups are in the list
		}
		return collector;
	}

	// Returns null when no column security has to be applied
	public AccessFilter buildColumnSecurity(SelectColumn column, Set<UUID> originalGroups) {
		IContext context = accessContext.getContext();
		// Cascading queries and queries without applicable security get no column filter.
		if (!isSecurityApplicable() || accessContext.getSetup().isCascade()) {
			return null;
		}
		Set<SelectColumnInfo> security = column.getSecurityColumnNames();
		// A null set is denied outright, while an empty set means the column is unrestricted.
		if (security == null) {
			throw accessDenied(column);
		}
		if (security.size() == 0) {
			return null; // No column security
		}
		WhereClause filter = null;
		Set<Set<UUID>> addGroups = new HashSet<>();
		boolean foundAccess = false;
		for (SelectColumnInfo sci : security) {
			if (sci.getMemberName() == null) {
				foundAccess = true; // Object level security
				continue;
			}
			// Each member gets its own non-cascading collector, so its referenced ids can be
			// compared with originalGroups separately.
			WhereClauseCollector c = new WhereClauseCollector(false);
			IMetaObject owner = sci.getMetaobject();
			IMetaObject leftMo = owner;
			if (sci.getMemberName() != null) {
				IMetaAssociation ma = MetaLookup.findAssociation(leftMo, sci.getMemberName());
				// For an association not owned by both sides, rules come from the associated
				// entity if one is known, else from the association parent; otherwise the owner's
				// own rules apply.
				if (ma != null && !IMetaAssociation.AssociationOwner.BOTH.equals(ma.getOwner())) {
					leftMo = sci.getAssociatedMetaobject() != null ? sci.getAssociatedMetaobject() : ma.getParent();
				}
			}
			boolean inheritanceResolved = leftMo.getSubObjects().size() > 0;
			addObjectRights(context, c, leftMo, leftMo, owner, sci.getMemberName(), inheritanceResolved, sci);
			if (inheritanceResolved) { // Also handle all sub object, as every entity needs to be in the query
				for (IMetaObject sub : leftMo.getSubObjects()) {
					addObjectRights(context, c, sub, leftMo, owner, sci.getMemberName(), true, sci);
				}
				if (leftMo.getSubObjects().size() + 1 == c.getPosition()) {
					c.clearItems();
					c.setForced(true);
				}
			}
			// Any condition counts as access, but only items whose referenced ids differ from
			// originalGroups reach the filter; originalGroups must be non-null once such items
			// exist.
			if (c.hasCondition()) {
				foundAccess = true;
				if (c.hasItems() && !originalGroups.equals(c.getReferencedIds())) {
					// With a single security entry the member clause becomes the filter itself;
					// otherwise the clauses are ANDed, so every member's rules must hold.
					if (security.size() == 1) {
						filter = c.buildWhereClause();
					} else {
						if (filter == null) {
							filter = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
						}
						filter.addItem(c.buildWhereClause());
					}
					addGroups.add(c.getReferencedIds());
				}
			}
		}
		// Add owner security
		for (SelectColumnInfo sci : security) {
			// The column info is looked up by from alias, with the source alias as fallback.
			SelectColumnInfo info = accessContext.getColumnInfo(sci.getFromAlias());
			if (info == null && sci.getSourceAlias() != null) {
				info = accessContext.getColumnInfo(sci.getSourceAlias());
			}
			// Walks the chain of source aliases until a lookup returns null, adding each ancestor
			// column's rights; a chain of three infos with rights yields three ANDed clauses.
			while (info != null) {
				WhereClauseCollector c = new WhereClauseCollector(false);
				IMetaObject mo = info.getMetaobject();
				boolean inheritanceResolved = mo.getSubObjects().size() > 0;
				addColumnRights(context, c, mo, mo, info, inheritanceResolved);
				if (inheritanceResolved) { // Also handle all sub object, as every entity needs to be in the query
					for (IMetaObject subClass : mo.getSubObjects()) {
						addColumnRights(context, c, subClass, mo, info, true);
					}
					if (mo.getSubObjects().size() + 1 == c.getPosition()) {
						c.clearItems();
						c.setForced(true);
					}
				}
				if (c.hasCondition()) {
					foundAccess = true;
					if (c.hasItems() && !originalGroups.equals(c.getReferencedIds())) {
						if (filter == null) {
							filter = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
						}
						filter.addItem(c.buildWhereClause());
						addGroups.add(c.getReferencedIds());
					}
				}
				info = accessContext.getColumnInfo(info.getSourceAlias());
			}
		}
		// Denied when no object-level entry and no collector condition granted access.
		if (!foundAccess) {
			throw accessDenied(column);
		}
		// An AND with one item is unwrapped. A null filter is returned unchanged, for example when
		// every condition matched originalGroups, and the AccessFilter then has empty addGroups.
		if (filter != null && filter.getItems().size() == 1) {
			return new AccessFilter(addGroups, filter.getItems().get(0));
		}
		return new AccessFilter(addGroups, filter);
	}

	/**
	 * Builds the exception but does not throw it. The message lists each security entry as entity
	 * name plus member, joined by " or ", then the column in brackets; "expression" is used when
	 * the set is null or empty.
	 */
	private SecurityRuntimeException accessDenied(SelectColumn column) {
		StringBuilder b = new StringBuilder();
		b.append("No access rights for ");
		Set<SelectColumnInfo> security = column.getSecurityColumnNames();
		if (security != null && security.size() > 0) {
			Iterator<SelectColumnInfo> iter = security.iterator();
			SelectColumnInfo sci = iter.next();
			b.append(sci.getMetaobject().getName());
			if (sci.getMemberName() != null) {
				b.append('/').append(sci.getMemberName());
			}
			while (iter.hasNext()) {
				b.append(" or ");
				sci = iter.next();
				b.append(sci.getMetaobject().getName());
				if (sci.getMemberName() != null) {
					b.append('.').append(sci.getMemberName());
				}
			}
		} else {
			b.append("expression");
		}
		b.append(" [");
		b.append(column);
		b.append(']');
		return new SecurityRuntimeException(b.toString());
	}

	/**
	 * Column counterpart of addObjectRights: it takes the member name and metaobject from the
	 * column info, always asks for XPath in its access sets, and adds the type term with addItem
	 * rather than appendItem.
	 */
	private void addColumnRights(IContext context, WhereClauseCollector collector, IMetaObject mo, IMetaObject owner, SelectColumnInfo c, boolean inheritanceResolved) {
		List<MetaObjectAccess> xpathAccesses = getAccessesWithXPath(context, mo, c.getMemberName());
		List<MetaObjectAccess> accesses = getAccessesWithoutXPath(context, mo, c.getMemberName());
		if (!skipRights) {
			// Retrieving only rights forces the collector without building any condition.
			if (accessContext.getCheckAccess().mustRetrieveOnlyRights()) {
				collector.setForced(true);
			} else if (accesses.size() > 0) {
				if (inheritanceResolved) {
					WhereTerm term = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
					String alias;
					boolean mustRetrieve = false;
					// The left side is the association parent alias when no parent id column is
					// known, the association member location when the column is an association,
					// and the from alias otherwise.
					if (c.getAssociationParentAlias() != null && c.getAssociationParentIdColumn() == null) {
						alias = c.getAssociationParentAlias();
					} else if (c.getAssociation() != null) {
						alias = c.getFromAlias();
						mustRetrieve = true;
					} else {
						alias = c.getFromAlias();
					}
					SelectorLocation left;
					if (mustRetrieve) {
						left = getAssociationLocation(c.getMetaobject(), alias, c.getAssociation());
					} else {
						left = accessContext.getLocationFor(c.getMetaobject(), alias);
					}
					term.setLeftElementField(left);
					// The term matches the chosen location against mo's name, so an unconditional
					// rule holds only for rows of that entity name.
					term.setRightElementField(new ValueString(mo.getName()));
					collector.addItem(null, term);
				} else {
					// Without sub entities an unconditional rule grants access outright.
					collector.setForced(true);
				}
			}
			// XPath rules count only when owner rights are included or no unconditional rule
			// exists; with includeOwnerRights false and one unconditional rule, all XPath rules
			// are skipped.
			if ((includeOwnerRights || accesses.size() == 0) && xpathAccesses.size() > 0) {
				if (includeOwnerRights) {
					collector.addGroup(buildAccessSet(mo, owner, xpathAccesses, inheritanceResolved, c, null, true));
				}
				// The clause is only added when no unconditional rule exists, since such a rule
				// has already forced the collector or added a type term.
				if (accesses.size() == 0 && !accessContext.getCheckAccess().mustRetrieveOnlyRights()) { // With xpath
					collector.addItem(xpathAccesses,
							buildAccessClause(mo, owner, inheritanceResolved, c, buildAccessSet(mo, owner, xpathAccesses, inheritanceResolved, c, null, true)));
				}
			}
		} else if (accesses.size() == 0 && xpathAccesses.size() > 0) {
			// In skip mode only XPath rules are recorded as references, and only when no
			// unconditional rule exists.
			collector.addReferences(xpathAccesses);
		}
	}

	/**
	 * mo supplies the rules, owner gives the alias and association location of the row, group is
	 * passed to buildAccessSet as its owner, n is an optional member name and c an optional select
	 * column.
	 */
	private void addObjectRights(IContext context, WhereClauseCollector collector, IMetaObject mo, IMetaObject owner, IMetaObject group, String n, boolean inheritanceResolved,
			SelectColumnInfo c) {
		List<MetaObjectAccess> xpathAccesses = getAccessesWithXPath(context, mo, n);
		List<MetaObjectAccess> accesses = getAccessesWithoutXPath(context, mo, n);
		if (!skipRights) {
			if (accessContext.getCheckAccess().mustRetrieveOnlyRights()) {
				collector.setForced(true);
			} else if (accesses.size() > 0) {
				if (inheritanceResolved) {
					WhereTerm term = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
					if (c == null) {
						// Without a column the type term compares the query's current selector.
						term.setLeftElementField(accessContext.getCurrentSelector());
					} else {
						String alias;
						boolean mustRetrieve = false;
						if (c.getAssociationParentAlias() != null && c.getAssociationParentIdColumn() == null) {
							alias = c.getAssociationParentAlias();
						} else if (c.getAssociation() != null) {
							alias = c.getFromAlias();
							mustRetrieve = true;
						} else {
							alias = c.getFromAlias();
						}
						SelectorLocation left;
						if (mustRetrieve) {
							// Unlike addColumnRights, the association location is taken for owner
							// rather than for the column's metaobject.
							left = getAssociationLocation(owner, alias, c.getAssociation());
						} else {
							left = accessContext.getLocationFor(c.getMetaobject(), alias);
						}
						term.setLeftElementField(left);
					}
					term.setRightElementField(new ValueString(mo.getName()));
					// The unconditional rules are attached to the type term, whereas
					// addColumnRights passes null.
					collector.appendItem(accesses, term);
				} else {
					collector.setForced(true);
				}
			}
			if ((includeOwnerRights || accesses.size() == 0) && xpathAccesses.size() > 0) {
				if (includeOwnerRights) {
					collector.addGroup(buildAccessSet(mo, group, xpathAccesses, inheritanceResolved, c, n, true));
				}
				if (accesses.size() == 0 && !accessContext.getCheckAccess().mustRetrieveOnlyRights()) { // With xpath
					// needsXPath is true for member-level columns or when the query's own where
					// clause has a restricting term.
					collector.addItem(xpathAccesses,
							buildAccessClause(mo, owner, inheritanceResolved, c, buildAccessSet(mo, group, xpathAccesses, inheritanceResolved, c, n, c != null && c.getMemberName() != null || hasXPathCondition())));
				}
			}
		} else {
			// In skip mode unconditional rules are recorded only when sub entities exist, and
			// XPath rules only when no unconditional ones do.
			if (accesses.size() > 0 && inheritanceResolved) {
				collector.addReferences(accesses);
			}
			if (accesses.size() == 0 && xpathAccesses.size() > 0) {
				collector.addReferences(xpathAccesses);
			}
		}
	}

	/**
	 * Whether the where clause of the current query contains a term of which neither side is a boolean or enumeration column.
	 */
	private boolean hasXPathCondition() {
		SelectQuery query = accessContext.getSetup().query;
		if (query.getWhere() == null || query.getWhere().getItems().size() == 0) {
			return false;
		}
		return hasRestrictingItem(query.getWhere());
	}

	/**
	 * Depth-first search that stops at the first term whose two sides are both neither Boolean nor
	 * Enum; a term comparing a Boolean column never counts.
	 */
	private boolean hasRestrictingItem(WhereClauseItem item) {
		if (item instanceof WhereClause) {
			for (WhereClauseItem sub : ((WhereClause) item).getItems()) {
				if (hasRestrictingItem(sub)) {
					return true;
				}
			}
		} else {
			// Any item that is not a clause is cast to a term, so another item type would raise a
			// ClassCastException.
			WhereTerm term = (WhereTerm) item;
			if (isNotBooleanOrEnum(term.getLeftElementField()) && isNotBooleanOrEnum(term.getRightElementField())) {
				return true;
			}
		}
		return false;
	}

	private boolean isNotBooleanOrEnum(SelectColumn column) {
		// A missing side (null) counts as neither Boolean nor Enum.
		return column == null || (!IMetaPrimitive.PrimitiveType.Boolean.equals(column.getPrimitiveType())) && !IMetaPrimitive.PrimitiveType.Enum.equals(column.getPrimitiveType());
	}

	/**
	 * With a member name, rules come from the association parent, unless mo has an association
	 * parent of that name or the association is missing or owned by both sides; each rule is then
	 * kept only as a copy covering the member. Without a member, a copy of mo's list is returned.
	 */
	private List<MetaObjectAccess> getAccessesWithoutXPath(IContext context, IMetaObject mo, String n) {
		if (n != null) {
			List sourceAccesses;
			if (mo.getMetaAssociationParent(n) == null) {
				IMetaAssociation association = MetaLookup.findAssociation(mo, n);
				if (association != null) {
					sourceAccesses = IMetaAssociation.AssociationOwner.BOTH.equals(association.getOwner()) ? mo.getMetaObjectAccessesWithoutXPath(context)
							: association.getParent().getMetaObjectAccessesWithoutXPath(context);
				} else {
					sourceAccesses = mo.getMetaObjectAccessesWithoutXPath(context);
				}
			} else {
				sourceAccesses = mo.getMetaObjectAccessesWithoutXPath(context);
			}
			List<MetaObjectAccess> accesses = new ArrayList<>(sourceAccesses.size());
			for (MetaObjectAccess ck : (List<MetaObjectAccess>) sourceAccesses) {
				MetaObjectAccess copy = copyAccessForMember(ck, n);
				if (copy != null) {
					accesses.add(copy);
				}
			}
			return accesses;
		}
		return new ArrayList<MetaObjectAccess>((List) mo.getMetaObjectAccessesWithoutXPath(context));
	}

	/**
	 * Works like getAccessesWithoutXPath for members; at object level the list is also filtered by
	 * the permissions the request needs.
	 */
	private List<MetaObjectAccess> getAccessesWithXPath(IContext context, IMetaObject mo, String n) {
		if (n != null) {
			List sourceAccesses;
			if (mo.getMetaAssociationParent(n) == null) {
				IMetaAssociation association = MetaLookup.findAssociation(mo, n);
				if (association != null) {
					sourceAccesses = IMetaAssociation.AssociationOwner.BOTH.equals(association.getOwner()) ? mo.getMetaObjectAccessesWithXPath(context)
							: association.getParent().getMetaObjectAccessesWithXPath(context);
				} else {
					sourceAccesses = mo.getMetaObjectAccessesWithXPath(context);
				}
			} else {
				sourceAccesses = mo.getMetaObjectAccessesWithXPath(context);
			}
			List<MetaObjectAccess> accesses = new ArrayList<>(sourceAccesses.size());
			for (MetaObjectAccess ck : (List<MetaObjectAccess>) sourceAccesses) {
				MetaObjectAccess copy = copyAccessForMember(ck, n);
				if (copy != null) {
					accesses.add(copy);
				}
			}
			return accesses;
		}
		// Copying first means filterAccesses removes from this list and not from mo's own.
		List<MetaObjectAccess> sourceAccesses = new ArrayList<MetaObjectAccess>((List) mo.getMetaObjectAccessesWithXPath(context));
		IGetRequest request = accessContext.getSetup().request;
		// Without an outer join only read permission matters. With one, request flags 1, 2, 4 and
		// 8 select read, write, create and delete, unless all rights are requested, which keeps
		// every rule.
		if (!accessContext.isOuterJoined()) {
			filterAccesses(sourceAccesses, true, false, false, false); // Only read permissions
		} else if (!request.mustRetrieveAllAccessRights()) {
			filterAccesses(sourceAccesses, request.mustRetrieveAccessRight(1), request.mustRetrieveAccessRight(2), request.mustRetrieveAccessRight(4), request.mustRetrieveAccessRight(8));
		}
		return sourceAccesses;
	}

	/**
	 * Returns null when the rule does not cover member n, so callers drop it. The copy carries id,
	 * create and delete flags, XPath constraint and roles, and gets the alias only when the rule
	 * has n as alias.
	 */
	private MetaObjectAccess copyAccessForMember(MetaObjectAccess source, String n) {
		MetaObjectAccess copy = null;
		if (source.hasMember(n)) {
			copy = new MetaObjectAccess(source.getId(), source.isAllowCreate(), source.isAllowDelete(), source.getXpathConstraint(), source.getAllowedUserRoles());
			copy.setMemberName(n);
			if (source.hasAlias(n)) {
				copy.setAlias(n);
			}
			copy.setMemberName(source.getMemberName());
		}
		return copy;
	}

	/**
	 * Filters out XPath accesses for which the relevant permissions are not set.
	 */
	private void filterAccesses(List<MetaObjectAccess> sourceAccesses, boolean read, boolean write, boolean create, boolean delete) {
		for (Iterator<MetaObjectAccess> iter = sourceAccesses.iterator(); iter.hasNext();) {
			MetaObjectAccess access = iter.next();
			// A rule is removed only if it grants none of the requested permissions; with read and
			// create requested, a rule with no read members but allowCreate true stays.
			if ((!read || access.getReadAccessMembers().size() == 0) && (!write || access.getWriteAccessMembers().size() == 0) && (!create || !access.isAllowCreate())
					&& (!delete || !access.isAllowDelete())) {
				iter.remove();
			}
		}
	}

	protected boolean isSecurityApplicable() {
		// Security is off for sudo contexts and system sessions. securityDisabled only counts when
		// a retrieval schema is present: with no schema and securityDisabled true, security still
		// applies.
		return !accessContext.getContext().isSudo() && (accessContext.getRetrievalSchema() == null || !accessContext.getSetup().securityDisabled)
				&& !accessContext.getContext().getSession().isSystemSession(); // Also disable in case of system session
	}

	/**
	 * Builds one condition item per XPath rule. alwaysExistsItem is true with sub entities or more
	 * than one rule, so only a single rule on an entity without sub entities can be inlined.
	 */
	private ConditionGroup buildAccessSet(IMetaObject mo, IMetaObject owner, List<MetaObjectAccess> accesses, boolean inheritanceResolved, SelectColumnInfo c, String member, boolean needsXPath) {
		ConditionGroup set = new ConditionGroup(mo, inheritanceResolved);
		boolean alwaysExistsItem = inheritanceResolved || accesses.size() > 1;
		for (MetaObjectAccess access : accesses) {
			set.putItem(access, buildAccessItem(mo, owner, access, c, member, needsXPath, alwaysExistsItem));
		}
		return set;
	}

	/**
	 * ORs the group's unique items, so any one rule grants access. With sub entities it ANDs that
	 * OR with a type term on mo's name, giving (location = mo name) AND (item1 OR item2).
	 */
	public WhereClause buildAccessClause(IMetaObject mo, IMetaObject owner, boolean inheritanceResolved, SelectColumnInfo c, ConditionGroup set) {
		WhereClause accessClause = new WhereClause(WhereClause.WhereClauseOperatorType.OR);
		for (WhereClauseItem item : set.getUniqueItems()) {
			accessClause.addItem(item);
		}
		WhereClause result;
		if (inheritanceResolved) {
			result = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
			WhereTerm term = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
			if (c == null) {
				term.setLeftElementField(accessContext.getCurrentSelector());
			} else {
				String alias;
				boolean mustRetrieve = false;
				if (c.getAssociationParentAlias() != null && c.getAssociationParentIdColumn() == null) {
					alias = c.getAssociationParentAlias();
				} else if (c.getAssociation() != null) {
					alias = c.getFromAlias();
					mustRetrieve = true;
				} else {
					alias = c.getFromAlias();
				}
				SelectorLocation left;
				if (mustRetrieve) {
					left = getAssociationLocation(owner, alias, c.getAssociation());
				} else {
					left = accessContext.getLocationFor(c.getMetaobject(), alias);
				}
				term.setLeftElementField(left);
			}
			term.setRightElementField(new ValueString(mo.getName()));
			result.addItem(term);
			result.addItem(accessClause);
		} else {
			result = accessClause;
		}
		return result;
	}

	/**
	 * Returns the association's member location under alias and asks accessContext only on the
	 * first request for each key.
	 */
	private SelectorLocation getAssociationLocation(IMetaObject ownerMo, String alias, IMetaAssociation association) {
		// The cache key joins alias, entity name and association name with '_', so values that
		// concatenate to the same string share one cached location.
		String key = alias + "_" + ownerMo.getName() + "_" + association.getName();
		SelectorLocation location;
		if (locationCache == null || !locationCache.containsKey(key)) {
			if (locationCache == null) {
				locationCache = new HashMap<>();
			}
			location = accessContext.getMemberLocation(ownerMo, alias, association);
			locationCache.put(key, location);
		} else {
			location = locationCache.get(key);
		}
		return location;
	}

	/**
	 * Chooses the location of the owning row's id and registers it as a selector before building
	 * either an inline clause or a sub query term.
	 */
	private WhereClauseItem buildAccessItem(IMetaObject mo, IMetaObject owner, MetaObjectAccess access, SelectColumnInfo c, String n, boolean needsXPath, boolean alwaysExistsItem) {
		NameGenerator names = accessContext.getNames();
		SelectorLocation idLocation, owningLocation;
		String owningAlias;
		if (!joinMode) {
			String alias;
			String idColumn;
			if (c != null) {
				// For a column: the association parent alias with its own or the generated id
				// column; otherwise the from alias with an association-specific id column, or with
				// the plain id column.
				if (c.getAssociationParentAlias() != null) {
					alias = c.getAssociationParentAlias();
					idColumn = c.getAssociationParentIdColumn() != null ? c.getAssociationParentIdColumn() : names.getColumnName("id");
				} else {
					alias = c.getFromAlias();
					if (c.getAssociation() != null) {
						IMetaAssociation association = c.getAssociation();
						idColumn = new AssociationIdColumn(core, names, association, mo).build();
					} else {
						idColumn = names.getColumnName("id");
					}
				}
			} else {
				// Without a column the owner's table alias and id column alias are used.
				alias = names.getTableAlias(owner);
				idColumn = names.getColumnAlias(owner.getName(), "id");
			}
			owningAlias = alias;
			// The location joins alias and column with '.', so alias t1 and column id give
			// "t1.id".
			owningLocation = new SecureSelectorLocation(alias + '.' + idColumn);
			idLocation = owningLocation;
		} else {
			// In join mode the "id" path is resolved through an inner join, and the first element
			// of the result is the owning alias.
			idLocation = new SecureSelectorLocation("id");
			idLocation = (SelectorLocation) JoinPathResolver.resolvePath(accessContext, idLocation, JoinOperator.JoinOperatorType.INNER).getResult();
			owningLocation = idLocation;
			owningAlias = idLocation.getFirstElement();
		}
		accessContext.addSelector(owningLocation);
		String xpath = access.getXpathConstraint();
		// Inlined only when checkAccess is set and a single rule applies to an entity without sub
		// entities; otherwise an EXISTS/IN sub query is built.
		if (getCheckAccess() && !alwaysExistsItem) {
			return buildXPathClause(mo, owningAlias, xpath);
		} else {
			// The member name reaches buildExistsItem only for object-level rules without a
			// column, and needsXPath is passed as its last argument.
			return buildExistsItem(mo, owner, c == null ? n : null, xpath, idLocation, needsXPath);
		}
	}

	/**
	 * EXIST is used when mo is not a subclass of owner and a member name is given, because the sub
	 * query then correlates itself through that member. Otherwise the id location is tested with
	 * IN. Returns null only when buildSubQuery does.
	 */
	private WhereClauseItem buildExistsItem(IMetaObject mo, IMetaObject owner, String memberName, String xpath, SelectorLocation idLocation, boolean alwaysExistsItem) {
		SelectQuery subQuery = buildSubQuery(mo, owner, memberName, xpath, alwaysExistsItem, idLocation);
		if (subQuery != null) {
			WhereTerm term;
			if (!mo.isSubClassOf(owner) && memberName != null) {
				term = new WhereTerm(WhereTerm.WhereTermOperatorType.EXIST);
			} else {
				term = new WhereTerm(WhereTerm.WhereTermOperatorType.IN);
				term.setLeftElementField(idLocation);
			}
			term.setRightElementField(new SubQuery(subQuery));
			return term;
		}
		return null;
	}

	/**
	 * Inlines an XPath rule: it parses the rule as a query on mo, or on the owner alias renamed
	 * back to mo, then merges its joins and filtered where clause into the current query.
	 */
	private WhereClause buildXPathClause(IMetaObject mo, String owner, String xpath) {
		NameGenerator names = accessContext.getNames();
		String fromName, xpathQuery;
		boolean mustRename;
		// When mo's table alias differs from owner, the query is written against the owner alias
		// and later renamed to mo, with the owner alias kept as alias.
		if (names.getTableAlias(mo).equals(owner)) {
			fromName = mo.getName();
			mustRename = false;
		} else {
			fromName = owner;
			mustRename = true;
		}
		xpathQuery = "//" + fromName + xpath + "/id";
		// Query is only used for its generated where clause and joins
		Set<String> exclude;
		if (accessContext.getFromsByName() != null) {
			// Every known from name except the query's own is handed to the parser as an
			// exclusion.
			exclude = new HashSet<>(accessContext.getFromsByName().keySet());
			exclude.remove(fromName);
		} else {
			exclude = new HashSet<>();
		}
		scala.collection.immutable.Set<String> exclusions = JavaConversions.asScalaSet(exclude).toSet();
		SelectQuery query = accessContext.getParser().parseXPathQuery(core, xpathQuery, exclusions, true);
		if (mustRename) {
			renameFromLocation(query, mo.getName(), fromName, true);
		}
		JoinClause join = query.getJoin();
		if (join != null) {
			// The join from locations are registered by unique name before the where clause is
			// filtered.
			for (JoinClauseElement element : join.getElements()) {
				FromLocation fromLocation = element.getFromLocation();
				accessContext.putFromLocation(fromLocation.getUniqueName(), fromLocation);
			}
		}
		WhereClause where;
		if (query.getWhere() != null) {
			ConnectionBusMapping filter = new ConnectionBusMapping(accessContext);
			// Security is disabled for this mapping, so the rule's own condition is not secured
			// again.
			filter.setSecurityDisabled(true);
			where = filter.filterClause(query.getWhere(), false);
		} else {
			where = new WhereClause();
		}
		// The owner alias is marked as referenced and then the parsed joins are appended to the
		// current query.
		accessContext.markReferenced(owner);
		if (join != null) {
			for (JoinClauseElement element : join.getElements()) {
				accessContext.addJoinElement(element);
			}
		}
		return where;
	}

	/**
	 * Builds the sub query of an EXISTS (or IN) check for the xpath constraint of an access rule
	 * 
	 * @param mo
	 *            metaobject to query
	 * @param owner
	 *            owning object belonging to the ID in retrieved table
	 * @param leftColumn
	 *            member compared with the owner id, or null
	 * @param xpath
	 *            xpath of the rights
	 * @param noFastCheck
	 *            true when the sub query must be compared with the id location
	 * @param idLocation
	 *            owning object id in retrieved table
	 * @return the sub query
	 */
	private SelectQuery buildSubQuery(IMetaObject mo, IMetaObject owner, String leftColumn, String xpath, boolean noFastCheck, SelectorLocation idLocation) {
		// The sub query entity gets a generated alias from the hash of mo's name; the XPath is
		// parsed against that alias, then renamed back to mo with the generated name kept as
		// alias.
		String subName = "exist_" + Math.abs(mo.getName().hashCode());
		String xpathQuery = "//" + subName + xpath + "/id";
		Set<String> exclude;
		if (accessContext.getFromsByName() != null) {
			// Unlike buildXPathClause, no name is removed from the exclusions.
			exclude = new HashSet<>(accessContext.getFromsByName().keySet());
		} else {
			exclude = new HashSet<>();
		}
		boolean matchesAssociation = !mo.isSubClassOf(owner) && leftColumn != null;
		scala.collection.immutable.Set<String> exclusions = JavaConversions.asScalaSet(exclude).toSet();
		SelectQuery xpathQueryRequest = accessContext.getParser().parseXPathQuery(core, xpathQuery, exclusions, true);
		renameFromLocation(xpathQueryRequest, mo.getName(), subName, true); // Make sure that the object is selected as exists in sub query
		if (matchesAssociation) {
			// For member matches the sub query is correlated by member = owner/ID. With at most
			// one existing item the term joins that clause; otherwise both are wrapped in a new
			// AND.
			WhereTerm term = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL, new SelectorLocation(leftColumn), new SelectorLocation(owner.getName() + "/ID"));
			WhereClause where = xpathQueryRequest.getWhere();
			if (where == null) {
				xpathQueryRequest.setWhere(where = new WhereClause());
				where.addItem(term);
			} else if (where.getItems().size() <= 1) {
				where.addItem(term);
			} else {
				WhereClause base = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
				base.addItem(term);
				base.addItem(where);
				xpathQueryRequest.setWhere(base);
			}
		}
		// The query is translated as a child of accessContext, with association depth -1 and
		// security disabled, so the rule's own XPath is not secured again.
		RetrievalSchemaImpl dp = new RetrievalSchemaImpl();
		dp.setAssociationDepth(-1);
		QueryOptions context = new QueryOptions(accessContext, xpathQueryRequest);
		context.setParent(accessContext);
		context.setRetrievalSchema(dp);
		context.setSecurityDisabled(true);
		SelectQuery sub = QueryMapper.translate(context).getResult();
		WhereClause where = sub.getWhere();
		// Without association correlation and with noFastCheck, the cloned first select column is
		// equated with idLocation and put first in the where clause; with noFastCheck false, the
		// IN term alone links the sub query to the row.
		if (!matchesAssociation && noFastCheck) {
			SelectColumn selectColumn = sub.getSelectColumns().get(0).clone();
			WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL, selectColumn, idLocation);
			if (where == null) {
				sub.setWhere(where = new WhereClause());
				where.addItem(whereTerm);
			} else if (where.getItems().size() <= 1) {
				where.getItems().add(0, whereTerm);
			} else {
				WhereClause base = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
				base.addItem(whereTerm);
				base.addItem(where);
				sub.setWhere(base);
			}
		}
		return sub;
	}

	/**
	 * Renames only the first from element, and only if it currently has oldName; the where clause
	 * is searched for sub queries either way.
	 */
	private void renameFromLocation(SelectQuery query, String newName, String oldName, boolean addAlias) {
		FromLocation fromLocation = (FromLocation) query.getFrom().getElements().get(0);
		if (oldName.equals(fromLocation.getName())) {
			fromLocation.setName(newName);
			if (addAlias) {
				fromLocation.setAlias(oldName);
			}
		}
		if (query.getWhere() != null) {
			renameInClause(query.getWhere(), newName, oldName);
		}
	}

	/**
	 * Nested sub queries are renamed without an alias; only the top from element keeps the old
	 * name as alias.
	 */
	private void renameInClause(WhereClause where, String newName, String oldName) {
		for (WhereClauseItem item : where.getItems()) {
			if (item instanceof WhereClause) {
				renameInClause((WhereClause) item, newName, oldName);
			} else {
				WhereTerm term = (WhereTerm) item;
				if (term.getLeftElementField() instanceof SubQuery) {
					renameFromLocation(((SubQuery) term.getLeftElementField()).getQuery(), newName, oldName, false);
				}
				if (term.getRightElementField() instanceof SubQuery) {
					renameFromLocation(((SubQuery) term.getRightElementField()).getQuery(), newName, oldName, false);
				}
			}
		}
	}

	public final boolean getCheckAccess() {
		return checkAccess;
	}

	/**
	 * Must be set before building, because buildAccessItem reads it for every access item.
	 */
	public final void setCheckAccess(boolean checkAccess) {
		this.checkAccess = checkAccess;
	}

	/**
	 * Must be set before building, because both rights methods read it on every call.
	 */
	public final void setSkipRights(boolean skipRights) {
		this.skipRights = skipRights;
	}

	/**
	 * Must be set before building, because buildAccessItem reads it for every access item.
	 */
	public final void setJoinMode(boolean joinMode) {
		this.joinMode = joinMode;
	}
}
