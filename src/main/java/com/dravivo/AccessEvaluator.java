/*
 * Works out which rows of a query the current user may read. It takes each meta object's read
 * rights, both plain rights and rights that carry an XPath constraint, and turns them into a plain
 * grant or a set of query conditions. evaluateObjectAccess and evaluateRequestAccess are the entry
 * points. They feed every type, and every sub-type of a hierarchy, through addAssociationRights or
 * addMemberRights, which fill one AccessResult. XPath rights become conditions through
 * buildMemberResult and buildAccessCondition, ending either in an inlined WHERE group
 * (buildSubQueryCondition) or an IN/EXIST subquery (buildExistQuery). The accessChecked,
 * noRetrieval and idOnly flags must be set through their setters before evaluating.
 */
package com.dravivo;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaObjectAccess;
import com.dravivo.ComparisonCondition.ComparisonOperator;
import com.dravivo.CompoundCondition.BooleanOperator;
import com.dravivo.JoinSpec.JoinType;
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

public class AccessEvaluator {
	/**
	 * Supplies the session context, query context, request and name mapper, and is also changed
	 * while conditions are built: aliases are registered and FROM locations and joins are added or
	 * removed.
	 */
	private final AccessContext accessContext; 
	/**
	 * When true, every XPath right list is also attached to the result as an ObjectAccessResult,
	 * and XPath rights are processed even when plain read rights exist.
	 */
	private final boolean includeXPath; 
	/**
	 * When true, a single non-joined XPath right is inlined into the outer query by
	 * buildSubQueryCondition instead of becoming an IN/EXIST subquery.
	 */
	private boolean accessChecked; 
	/**
	 * When true, the add*Rights methods only collect the ids of the relevant rights into the
	 * result and build no conditions.
	 */
	private boolean noRetrieval; 
	/**
	 * When true, buildAccessCondition resolves the path "id" through ExpressionResolver with an
	 * inner join instead of composing table.column itself.
	 */
	private boolean idOnly; 
	/**
	 * Created lazily by getOrCreateExpression and kept for the evaluator's whole life, so a given
	 * alias, object and association is resolved once.
	 */
	private Map<String, SelectColumn> expressionCache; 
	private final ICore core; 
	
	public AccessEvaluator(AccessContext accessContext, boolean includeXPath) {
		this.accessContext = accessContext;
		this.core = accessContext.getCore();
		this.includeXPath = includeXPath;
	}

	/**
	 * Returns an AccessResult for reading the given object, checking the object itself, each
	 * sub-object and each retrieval-schema association that is not owned by both sides. The caller
	 * decides how to apply its constraints.
	 */
	public AccessResult evaluateObjectAccess(IMetaObject object, Set<UUID> excludeSet) {
		IContext context = accessContext.getContext();
		// For a subquery the result is created unrestricted: it starts granted and ignores every
		// later constraint.
		AccessResult result = new AccessResult(accessContext.getQueryContext().isSubQuery());
		// No check applies for sudo, for a system session, or when the query context disables
		// security and a retrieval schema is present.
		if (!isSecurityEnforced()) {
			result.setGranted(true);
			return result;
		}

		// With sub-objects, a plain read right on one type does not grant outright but adds an
		// "entity type = name" constraint, so that only rows of that type pass.
		boolean isJoined = object.getSubObjects().size() > 0;

		// Process all member access rights for the specified meta object 
		addAssociationRights(context, result, object, object, object, null, isJoined, null);

		if (isJoined) {
			for (IMetaObject subObject : object.getSubObjects())
				addAssociationRights(context, result, subObject, object, object, null, true, null);

			// Example: an object with 2 sub-objects where all 3 types have plain read rights gives
			// a join count of 3, which equals 2+1, so the per-type constraints are dropped and
			// access is simply granted. Any XPath constraint sets the count to -1, so this never
			// matches once one exists.
			if (object.getSubObjects().size() + 1 == result.getJoinCount() /* access granted for all inherited objects */) {
				result.clearConstraints();
			    result.setGranted(true);
			}
		}

		// Process associations from the retrieval schema that are not owned by both sides
		IRetrievalSchema schema = accessContext.getRetrievalSchema();
		if (schema != null &&
			schema.getMetaAssociationSchemas() != null) {
			for (IMetaAssociationSchema associationSchema : schema.getMetaAssociationSchemas()
			) {
				IMetaAssociation association = MetaLookup.findAssociation(object, associationSchema.getMetaAssociationName());
				if (association != null &&
					!IMetaAssociation.AssociationOwner.BOTH.equals(association.getOwner())) {
					// The rights are read from the association's parent, but conditions are still
					// built against the queried object, passed as dataObject.
					IMetaObject metaObject = association.getParent();
					if (associationSchema.getRetrievalSchema() != null) {
						String alternativeType = associationSchema.getRetrievalSchema().getMetaObjectName();
						// When the nested schema names a different type than the association's
						// parent, that named type's rights are checked instead.
						if (alternativeType != null && !metaObject.getName().equals(alternativeType))
							metaObject = MetaLookup.findMetaObject(core, alternativeType);	
					}
					
					addAssociationRights(context, result, metaObject, metaObject, object, association.getName(), false, null);
				}
			}
		}

		// When the ids of the rights behind the constraints equal the caller's excludeSet, the
		// constraints are removed, and access then depends only on the granted flag.
		if (excludeSet != null && result.hasConstraints() && excludeSet.equals(result.getMemberIds()))
			result.clearConstraints();		

		return result;
	}
	
	/**
	 * Checks an expression's members and returns null when no check is needed. Otherwise it
	 * returns an AccessRule holding the combined condition and the id sets behind it, or throws
	 * when no member can be read. excludeSet must not be null once a constraint appears.
	 */
	public AccessRule evaluateRequestAccess(Expression expression, Set<UUID> excludeSet) {
		boolean accessGranted = false;
		IContext context = accessContext.getContext();
		CompoundCondition conditionAccess = null;

		if (!isSecurityEnforced() || accessContext.getQueryContext().isSubQuery())
			return null;

		Set<AssociationReference> members = expression.getMembers();
		if (members == null) {
			// A null member set is treated as denied. An empty set needs no check.
			throw createAccessException(expression);
		} else if (members.size() == 0) { 
			return null;
		}

		// Each element added is the whole id set of one contributing AccessResult.
		Set commonExcludeSet = new HashSet<>();

		for (AssociationReference member : members) {
			// A member without a member name counts as granted without any rights lookup.
			if (member.getMemberName() == null) {
				accessGranted = true;
			} else {
				IMetaObject metaObject;

				AccessResult result = new AccessResult(false);
				metaObject = member.getMetaObject();
				
				IMetaObject parentMetaObject = metaObject;
				// For associations not owned by both sides, check the rights of the owning object
				if (member.getMemberName() != null) {
					IMetaAssociation association = MetaLookup.findAssociation(parentMetaObject, member.getMemberName());
					// For an association not owned by both sides, the rights come from the
					// reference's owner when known, otherwise from the association's parent.
					if (association != null && !IMetaAssociation.AssociationOwner.BOTH.equals(association.getOwner())) {
						if (member.getOwner() != null)
							parentMetaObject = member.getOwner();
						else
							parentMetaObject = association.getParent();
					}
				}

				// Process all member access rights for the specified meta object 
				boolean isJoined = parentMetaObject.getSubObjects().size() > 0;
				addAssociationRights(context, result, parentMetaObject, parentMetaObject, metaObject, member.getMemberName(), isJoined, member);

				if (isJoined) {
					for (IMetaObject subObject : parentMetaObject.getSubObjects())
						addAssociationRights(context, result, subObject, parentMetaObject, metaObject, member.getMemberName(), true, member);

					if (parentMetaObject.getSubObjects().size() + 1 == result.getJoinCount() /* access granted for all inherited objects */) {
						result.clearConstraints();
						result.setGranted(true);
					}
				}

				if (result.hasAccess()) {
					accessGranted = true;

					// A constraint is kept only when its rights differ from excludeSet.
					if (result.hasConstraints() && !excludeSet.equals(result.getMemberIds())) {
						// With one member, that result's condition is used directly. With several,
						// each result's condition is ANDed into one shared group.
						if (members.size() == 1) {
							conditionAccess = result.toCondition();
						} else {
							if (conditionAccess == null) 
								conditionAccess = new CompoundCondition(BooleanOperator.AND);
							conditionAccess.add(result.toCondition());
						}
						commonExcludeSet.add(result.getMemberIds());
					}
				}
			}
		}
		
		// Second pass: for each member, follows the chain of member references found by alias (or
		// by label as a fallback), then by each reference's own label, until none is found. Every
		// link's rights are ANDed into the same condition.
		for (AssociationReference member : members) {
			AssociationReference reference = accessContext.getMemberReference(member.getAlias());
			if (reference == null && member.getLabel() != null)
				reference = accessContext.getMemberReference(member.getLabel());
			while (reference != null) {
				AccessResult result = new AccessResult(false);

				IMetaObject metaObject = reference.getMetaObject();
				boolean isJoined = metaObject.getSubObjects().size() > 0;

				addMemberRights(context, result, metaObject, metaObject, reference, isJoined);

				if (isJoined) {
					for (IMetaObject subObject : metaObject.getSubObjects())
						addMemberRights(context, result, subObject, metaObject, reference, true);

					// addMemberRights records constraints through addConstraint, which sets the
					// join count to -1, so this shortcut only applies if no constraint was added.
					if (metaObject.getSubObjects().size() + 1 == result.getJoinCount() /* access granted for all inherited objects */) {
						result.clearConstraints();
						result.setGranted(true);
					}
				}
				
				if (result.hasAccess()) {
					accessGranted = true;

					if (result.hasConstraints() && !excludeSet.equals(result.getMemberIds())) {
						if (conditionAccess == null) 
							conditionAccess = new CompoundCondition(BooleanOperator.AND);
						conditionAccess.add(result.toCondition());
						commonExcludeSet.add(result.getMemberIds());
					}
				}
	
				reference = accessContext.getMemberReference(reference.getLabel());
			}
		}

		// Reached when neither pass produced a grant or a constraint.
		if (! accessGranted)
			throw createAccessException(expression);

		AccessRule accessRule;
		// A group holding exactly one condition is unwrapped. A null group or one with several
		// conditions is passed as it is.
		if (conditionAccess == null || conditionAccess.getConditions().size() != 1) { 
			accessRule = new AccessRule(commonExcludeSet, conditionAccess);
		} else {
			accessRule = new AccessRule(commonExcludeSet, conditionAccess.getConditions().get(0));
		}
		
		return accessRule;
	}
	
	/**
	 * Builds the denial message by listing each member's object name, with its member name
	 * appended when present, joined by " or ", followed by the expression text in brackets.
	 */
	private SecurityRuntimeException createAccessException(Expression expression) {
		StringBuilder message = new StringBuilder();
		message.append("No access rights for ");

		Set<AssociationReference> members = expression.getMembers(); 
		if (members != null && members.size() > 0) {
			Iterator<AssociationReference> iterator = members.iterator();
			AssociationReference member = iterator.next();
			message.append(member.getMetaObject().getName());
			if (member.getMemberName() != null)
				message.append('/').append(member.getMemberName());

			while (iterator.hasNext()) {
				message.append(" or ");
				member = iterator.next();
				message.append(member.getMetaObject().getName());
				if (member.getMemberName() != null)
					message.append('.').append(member.getMemberName());
			}
		} else {
			message.append("expression");
		}

		message.append(" [");
		message.append(expression);
		message.append(']');
		
		return new SecurityRuntimeException(message.toString());
	}
	
	/**
	 * Like addAssociationRights, but for a member reference reached by following labels. Rights
	 * are filtered by the reference's member name, and every constraint goes through
	 * addConstraint.
	 */
	private void addMemberRights(IContext context, AccessResult result, IMetaObject metaObject, IMetaObject superObject, AssociationReference member, boolean isJoined) {
		List<MetaObjectAccess> readAccesses, xpathAccesses;
		xpathAccesses = getAccessesWithXPath(context, metaObject, member.getMemberName());
		readAccesses = getReadableAccesses(context, metaObject, member.getMemberName());

		// In noRetrieval mode, only the ids of XPath rights are recorded, and only when the type
		// has no plain read right.
		if (noRetrieval) {
			if (readAccesses.size() == 0 && xpathAccesses.size() > 0) {
				result.addMembers(xpathAccesses);
			}
		} else {
			// Process only-rights case
			if (accessContext.getRequest().mustRetrieveOnlyRights()) {
				result.setGranted(true);
			} else if (readAccesses.size() > 0) {
				if (isJoined) {
					ComparisonCondition condition = new ComparisonCondition(ComparisonOperator.EQUAL);

					String entityName = null;
					boolean isExpression = false;
					// The entity column comes from the tag when there is no internal name, from a
					// cached association expression when the reference has an association, and
					// otherwise from the alias resolved as an attribute.
					if (member.getTag() != null && member.getInternalName() == null) {
						entityName = member.getTag();
					} else if (member.getAssociation() != null) {
						entityName = member.getAlias();
						isExpression = true;
					} else
						entityName = member.getAlias();
					
					SelectColumn entityRef;
					if (isExpression)
						entityRef = getOrCreateExpression(member.getMetaObject(), entityName, member.getAssociation());
					else
						entityRef = accessContext.resolveAttributeAlias(member.getMetaObject(), entityName);
					condition.setLeft(entityRef);
						
					// The type-name literal limits a joined hierarchy to rows of this concrete
					// type.
					StringLiteral objectName = new StringLiteral(metaObject.getName());
					condition.setRight(objectName);

					result.addConstraint(null, condition);
				} else
					result.setGranted(true);
			}

			// Process conditional XPath rights when XPath is included or there are no non-conditional rights for the object
			if ((includeXPath || readAccesses.size() == 0) && xpathAccesses.size() > 0) {
				if (includeXPath) {
					ObjectAccessResult objectResult = buildMemberResult(metaObject, superObject, xpathAccesses, isJoined, member, null, true);
					result.addObjectResult( objectResult );
				}

				// XPath rights only restrict rows when no plain read right was found. The member
				// result is rebuilt here with restriction on, independent of the one attached
				// above.
				if (readAccesses.size() == 0 && !accessContext.getRequest().mustRetrieveOnlyRights())
					result.addConstraint(xpathAccesses, buildCombinedCondition(metaObject, superObject, isJoined, member, buildMemberResult(metaObject, superObject, xpathAccesses, isJoined, member, null, true)));
			}
		}
	}
	
	/**
	 * Adds one type's rights to result. metaObject is the type whose rights are read, superObject
	 * the root of a joined hierarchy, and dataObject the object the access conditions are built
	 * for. association, when given, keeps only the rights that let that member be read. member is
	 * null for object-level checks.
	 */
	private void addAssociationRights(IContext context, AccessResult result, IMetaObject metaObject, IMetaObject superObject, IMetaObject dataObject, String association, boolean isJoined, AssociationReference member) {
		List<MetaObjectAccess> readAccesses, xpathAccesses;
		xpathAccesses = getAccessesWithXPath(context, metaObject, association);
		readAccesses = getReadableAccesses(context, metaObject, association);

		if (noRetrieval) {
			// In noRetrieval mode, joined types also record their plain read rights, so the member
			// ids cover the whole hierarchy.
			if (readAccesses.size() > 0 && isJoined) {
				result.addMembers(readAccesses);
			}
			if (readAccesses.size() == 0 && xpathAccesses.size() > 0) {
				result.addMembers(xpathAccesses);
			}
		} else {
			// Process only-rights case
			if (accessContext.getRequest().mustRetrieveOnlyRights()) {
				result.setGranted(true);
			} else if (readAccesses.size() > 0) {
				if (isJoined) {
					ComparisonCondition condition = new ComparisonCondition(ComparisonOperator.EQUAL);
					// Without a member reference, the type is compared on the query's own self
					// alias.
					if (member == null)
						condition.setLeft(accessContext.getSelfAlias());
					else {
						String entityName = null;
						boolean isExpression = false;
						if (member.getTag() != null && member.getInternalName() == null) {
							entityName = member.getTag();
						} else if (member.getAssociation() != null) {
							entityName = member.getAlias();
							isExpression = true;
						} else
							entityName = member.getAlias();
						
						SelectColumn entityRef;
						if (isExpression)
							entityRef = getOrCreateExpression(superObject, entityName, member.getAssociation());
						else
							entityRef = accessContext.resolveAttributeAlias(member.getMetaObject(), entityName);
						condition.setLeft(entityRef);
						
					}
					StringLiteral objectName = new StringLiteral(metaObject.getName());
					condition.setRight(objectName);

					// addJoinedConstraint counts this type toward the join count, which the
					// callers compare with the sub-object count.
					result.addJoinedConstraint(readAccesses, condition);  
				} else
					result.setGranted(true);
			}

			// Process conditional XPath rights when XPath is included or there are no non-conditional rights for the object
			if ((includeXPath || readAccesses.size() == 0) && xpathAccesses.size() > 0) {
				if (includeXPath) {
					ObjectAccessResult objectResult = buildMemberResult(metaObject, dataObject, xpathAccesses, isJoined, member, association, true);
					result.addObjectResult( objectResult );
				}

				// The last argument binds as (named member) || hasRestrictedRights(). It decides
				// whether buildExistQuery ties the subquery's first column to the outer column.
				if (readAccesses.size() == 0 && !accessContext.getRequest().mustRetrieveOnlyRights())
					result.addConstraint(xpathAccesses, buildCombinedCondition(metaObject, superObject, isJoined, member, buildMemberResult(metaObject, dataObject, xpathAccesses, isJoined, member, association, member != null && member.getMemberName() != null || hasRestrictedRights())));
			}
		}
	}

	/**
	 * False when the query has no WHERE or an empty one. Otherwise the answer depends on whether
	 * any comparison in it is restrictive.
	 */
	private boolean hasRestrictedRights() {
		QueryExpression query = accessContext.getQueryContext().scope;

		if (query.getWhere() == null || query.getWhere().getConditions().size() == 0)
			return false;

		return isRestrictive(query.getWhere());
	}

	/**
	 * Searches the condition tree depth-first and stops at the first restrictive comparison. Every
	 * non-compound condition is cast to ComparisonCondition.
	 */
	private boolean isRestrictive(ConditionExpression condition) {
		if (condition instanceof CompoundCondition) {
			for (ConditionExpression subCondition : ((CompoundCondition) condition).getConditions()) {
				if (isRestrictive(subCondition))
					return true;
			}
		} else {
			ComparisonCondition comparison = (ComparisonCondition) condition;
			if (isFilterable(comparison.getLeft()) && isFilterable(comparison.getRight()))
				return true;
		}

		return false;
	}

	/**
	 * Only Boolean and Enum expressions are non-filterable. A null expression counts as
	 * filterable. Example: "status = open" on an Enum attribute is not restrictive, while a
	 * comparison on a numeric attribute is.
	 */
	private boolean isFilterable(Expression expression) {
		if (expression != null && (IMetaPrimitive.PrimitiveType.Boolean.equals(expression.getPrimitiveType()) ||
								   IMetaPrimitive.PrimitiveType.Enum.equals(expression.getPrimitiveType())))
			return false;

		return true;
	}

	/**
	 * Picks whose plain rights apply. The association's parent supplies them when the association
	 * is found, is not owned by both sides and metaObject is not itself the association's parent.
	 * Otherwise metaObject supplies them. Each right is then narrowed by filterAccessByMember, and
	 * rights that cannot read the member are dropped. Without an association, it returns a copy of
	 * all plain rights.
	 */
	private List<MetaObjectAccess> getReadableAccesses(IContext context, IMetaObject metaObject, String association) {
		List allAccessed, readableAccessed;

		if (association != null) {
			if (metaObject.getMetaAssociationParent(association) == null) {
				IMetaAssociation metaAssociation = MetaLookup.findAssociation(metaObject, association);
				if (metaAssociation != null)
					if (IMetaAssociation.AssociationOwner.BOTH.equals(metaAssociation.getOwner()))
						allAccessed = metaObject.getMetaObjectAccessesWithoutXPath(context);
					else
						allAccessed = metaAssociation.getParent().getMetaObjectAccessesWithoutXPath(context);
				else
					allAccessed = metaObject.getMetaObjectAccessesWithoutXPath(context);
			} else
				allAccessed = metaObject.getMetaObjectAccessesWithoutXPath(context);

			readableAccessed = new ArrayList<MetaObjectAccess>( allAccessed.size() );
			for (MetaObjectAccess access : (List<MetaObjectAccess>) allAccessed) {
				MetaObjectAccess newAccess = filterAccessByMember(access, association);
				
				if (newAccess != null)
					readableAccessed.add(newAccess);
			}
		} else {
			readableAccessed = new ArrayList<>(metaObject.getMetaObjectAccessesWithoutXPath(context));
		}

		return readableAccessed;
	}

	/**
	 * Same rights selection as getReadableAccesses, but for XPath-constrained rights.
	 */
	private List<MetaObjectAccess> getAccessesWithXPath(IContext context, IMetaObject metaObject, String association) {
		List allAccessed, conditionalAccessed;

		if (association != null) {
			if (metaObject.getMetaAssociationParent(association) == null) {
				IMetaAssociation metaAssociation = MetaLookup.findAssociation(metaObject, association);
				if (metaAssociation != null)
					if (IMetaAssociation.AssociationOwner.BOTH.equals(metaAssociation.getOwner()))
						allAccessed = metaObject.getMetaObjectAccessesWithXPath(context);
					else
						allAccessed = metaAssociation.getParent().getMetaObjectAccessesWithXPath(context);
				else
					allAccessed = metaObject.getMetaObjectAccessesWithXPath(context);
			} else
				allAccessed = metaObject.getMetaObjectAccessesWithXPath(context);

			conditionalAccessed = new ArrayList<MetaObjectAccess>( allAccessed.size() );
			for (MetaObjectAccess access : (List<MetaObjectAccess>) allAccessed) {
				MetaObjectAccess newAccess = filterAccessByMember(access, association);
				
				if (newAccess != null)
					conditionalAccessed.add(newAccess);
			}
		} else {
			conditionalAccessed = new ArrayList<>(metaObject.getMetaObjectAccessesWithXPath(context));

			IGetRequest retrieveRequest = accessContext.getQueryContext().request;
			// Without an association, the list is pruned. A normal request keeps the rights that
			// can read some member. A rights-only request that does not want every right keeps
			// those matching any of the four requested right flags.
			if (!accessContext.getQueryContext().request.mustRetrieveOnlyRights())
				removeUnauthorized(conditionalAccessed, true, false, false, false);
			else if (!retrieveRequest.mustRetrieveAllAccessRights())
				removeUnauthorized(conditionalAccessed, retrieveRequest.mustRetrieveAccessRight(1), retrieveRequest.mustRetrieveAccessRight(2), retrieveRequest.mustRetrieveAccessRight(4), retrieveRequest.mustRetrieveAccessRight(8));
		}

		return conditionalAccessed;
	}
	
	/**
	 * Returns a copy whose read and write members are reduced to memberName, keeping the id, the
	 * create and delete flags, the XPath constraint, the roles and the ids of rights with the same
	 * constraint. Returns null when the right cannot read the member.
	 */
	private MetaObjectAccess filterAccessByMember(MetaObjectAccess access, String memberName) {
		MetaObjectAccess newAccess = null;
		if (access.providesReadAccess(memberName)) {
			newAccess = new MetaObjectAccess(access.getId(), access.isAllowCreate(), access.isAllowDelete(), access.getXpathConstraint(), access.getAllowedUserRoles());
			newAccess.addReadAccessMember(memberName);
			if (access.providesWriteAccess(memberName))
				newAccess.addWriteAccessMember(memberName);
			newAccess.setIdsOfSameXPathConstraints(access.getIdsOfSameXPathConstraints());
		}
		return newAccess;
	}
	
	// Keeps only the accesses that provide at least one of the requested rights
	private void removeUnauthorized(List<MetaObjectAccess> accesses, boolean mustRetrieveAnyRead, boolean mustRetrieveAnyWrite, boolean mustRetrieveAllowCreate, boolean mustRetrieveAllowDelete) {
		Iterator<MetaObjectAccess> i = accesses.iterator();
		while (i.hasNext()) {
			MetaObjectAccess access = i.next();
			if ((mustRetrieveAnyRead && access.getReadAccessMembers().size() != 0) || 
				(mustRetrieveAnyWrite && access.getWriteAccessMembers().size() != 0) || 
				(mustRetrieveAllowCreate && access.isAllowCreate()) || 
				(mustRetrieveAllowDelete && access.isAllowDelete())) {
				continue;
			}
			i.remove();
		}
	}

	protected boolean isSecurityEnforced()
	{
		// Security is skipped for sudo contexts and system sessions. The query context's disabled
		// flag only counts when a retrieval schema is present.
		return !accessContext.getContext().isSudo() && 
			   (accessContext.getRetrievalSchema() == null || !accessContext.getQueryContext().securityDisabled) &&
			   !accessContext.getContext().getSession().isSystemSession();
	}

	/**
	 * Builds one condition per right. Being joined or having more than one right forces the
	 * subquery form in buildAccessCondition rather than inlining.
	 */
	private ObjectAccessResult buildMemberResult(IMetaObject metaObject, IMetaObject superObject, List<MetaObjectAccess> rights, boolean isJoined, AssociationReference member, String memberName, boolean hasRestriction) {
		ObjectAccessResult result = new ObjectAccessResult( metaObject, isJoined );
		boolean hasMultipleRights = isJoined || rights.size() > 1;

		for (MetaObjectAccess right : rights) {
			result.addRight(right, buildAccessCondition(metaObject, superObject, right, member, memberName, hasRestriction, hasMultipleRights));
		}

		return result;
	}
	
	/**
	 * ORs the per-right conditions. For a joined type they are ANDed with the entity-type
	 * equality. Example: a sub-type with rights c1 and c2 gives AND(entity = 'Sub', OR(c1, c2)).
	 */
	public CompoundCondition buildCombinedCondition(IMetaObject metaObject, IMetaObject superObject, boolean isJoined, AssociationReference member, ObjectAccessResult result) {
		CompoundCondition orCondition = new CompoundCondition(BooleanOperator.OR);	
		for (ConditionExpression condition : result.getConditions()) {
			orCondition.add(condition);
		}
		
		CompoundCondition mainCondition;
		if (isJoined) {
			mainCondition = new CompoundCondition(BooleanOperator.AND);
			ComparisonCondition entityCondition = new ComparisonCondition(ComparisonOperator.EQUAL);
			if (member == null)
				entityCondition.setLeft(accessContext.getSelfAlias());
			else {
				String entityName = null;
				boolean isExpression = false;
				if (member.getTag() != null && member.getInternalName() == null) {
					entityName = member.getTag();
				} else if (member.getAssociation() != null) {
					entityName = member.getAlias();
					isExpression = true;
				} else
					entityName = member.getAlias();
				
				SelectColumn entityRef;
				if (isExpression)
					entityRef = getOrCreateExpression(superObject, entityName, member.getAssociation());
				else
					entityRef = accessContext.resolveAttributeAlias(member.getMetaObject(), entityName);
				entityCondition.setLeft(entityRef);
				
			}
			StringLiteral objectName = new StringLiteral(metaObject.getName());
			entityCondition.setRight(objectName);
			mainCondition.add(entityCondition);
			mainCondition.add(orCondition);
		} else
			mainCondition = orCondition;
		
		return mainCondition;
	}
	
	private SelectColumn getOrCreateExpression(IMetaObject metaObject, String refName, IMetaAssociation association) {
		// Example key: refName "o", object "A" and association "A_B" give "o_A_A_B".
		String expKey = refName + "_" + metaObject.getName() + "_" + association.getName();
		
		SelectColumn entityRef;
		if (expressionCache != null && expressionCache.containsKey(expKey))
			entityRef = expressionCache.get(expKey);
		else {
			if (expressionCache == null)
				expressionCache = new HashMap<>();
			
			entityRef = accessContext.resolveAssociationAlias(metaObject, refName, association);
			expressionCache.put(expKey, entityRef);
		}
		
		return entityRef;
	}

	/**
	 * Works out the outer column that identifies the checked rows. It uses the member's tag with
	 * its internal name or id, or the member's alias with the association's source column or id,
	 * or, without a member, the super object's table and id column. The alias is then registered,
	 * and either an inlined condition or an IN/EXIST subquery is built.
	 */
	private ConditionExpression buildAccessCondition(IMetaObject metaObject, IMetaObject superObject, MetaObjectAccess right, AssociationReference member, String memberName, boolean hasRestriction, boolean hasMultipleRights) {
		SqlNameMapper nameMapper = accessContext.getNameMapper();
		SelectColumn columnRef;
		String tableName;

		if (!idOnly) {
			String columnName = null;
			if (member != null) {
				if (member.getTag() != null) {
					tableName = member.getTag();

					if (member.getInternalName() != null)
						columnName = member.getInternalName();
					else
						columnName = nameMapper.toDbName("id"); 				
				} else {
					tableName = member.getAlias();

					if (member.getAssociation() != null) {
						IMetaAssociation association = member.getAssociation();
						AssociationEnd associationEnd = new AssociationEnd(core, nameMapper, association, metaObject); 
						
						columnName = associationEnd.getSourceColumn(); 
					} else {
						columnName = nameMapper.toDbName("id");
					}
				}
			} else {
				tableName = nameMapper.findTableName(superObject);
				columnName = nameMapper.getColumnName(superObject.getName(), "id");
			}
			
			columnRef = new MappedColumn(tableName + '.' + columnName);
		} else {
			MappedColumn idColumn = new MappedColumn("id");
			columnRef = (SelectColumn) ExpressionResolver.resolvePath(accessContext, idColumn, JoinType.INNER).getExpression();
			tableName = columnRef.getObjectName();
		}

		accessContext.registerAlias(columnRef);

		String xpathConstraint = right.getXpathConstraint();
		// Inlining is only used when accessChecked is set and this is the only right of a
		// non-joined type.
		if (isAccessChecked() && !hasMultipleRights)
			return buildSubQueryCondition(metaObject, tableName, xpathConstraint);
		else {
			// The association name reaches the subquery only for object-level checks, where member
			// is null.
			String associationName = (member == null && memberName != null ? memberName : null);	
			return buildExistCondition(metaObject, superObject, associationName, xpathConstraint, columnRef, hasRestriction);
		}
	}
	
	/**
	 * For a reversed association (metaObject is not a subclass of superObject and an association
	 * is named), the result is EXIST(subquery), correlated inside the subquery. Otherwise it is
	 * columnRef IN (subquery). It returns null when no query was built.
	 */
	private ConditionExpression buildExistCondition(IMetaObject metaObject, IMetaObject superObject, String associationName, String xpathConstraint, SelectColumn columnRef, boolean hasRestriction) {
		QueryExpression query = buildExistQuery(metaObject, superObject, associationName, xpathConstraint, hasRestriction, columnRef);            

		if (query != null) {
			ComparisonCondition exist;
			if (!metaObject.isSubClassOf(superObject) && associationName != null) {
				exist = new ComparisonCondition(ComparisonOperator.EXIST);
			} else {
				exist = new ComparisonCondition(ComparisonOperator.IN);
				exist.setLeft(columnRef);
			}

			SubQuery subQuery = new SubQuery(query);
			exist.setRight(subQuery);

			return exist;
		} else
			return null;
	}
	
	/**
	 * Inlines an XPath right into the outer query. It parses "//" + name + constraint + "/id" with
	 * the outer aliases known, maps its WHERE with security disabled and returns it as a group.
	 * The subquery's joins are moved into the outer query. Example: an object table "Order" with
	 * constraint C parses "//Order" + C + "/id".
	 */
	private CompoundCondition buildSubQueryCondition(IMetaObject metaObject, String tableName, String xpathConstraint) {
		String objectTableName = accessContext.getNameMapper().findTableName(metaObject);
		String objectName;
		boolean isAlias;

		// When the outer alias differs from the object's table, the XPath uses the alias so the
		// parser binds to the outer row, and renameAlias then restores the real table name.
		if (objectTableName.equals(tableName)) {
			objectName = metaObject.getName(); 
			isAlias = false;
		} else {
			objectName = tableName; 
			isAlias = true;
		}

		String xpath = "//" + objectName + xpathConstraint + "/id";

		XPathParser builder;
		if (accessContext.getFromLocations() != null) {
			Set<String> knownAliases = new HashSet<>(accessContext.getFromLocations().keySet());
			knownAliases = (HashSet<String>) ((HashSet<String>) knownAliases).clone();
			// The object's own alias is removed from the known set so the parser treats it as this
			// query's target.
			knownAliases.remove(objectName);
			builder = new XPathParser(accessContext.getCore(), xpath, knownAliases);
		} else {
			builder = new XPathParser(accessContext.getCore(), xpath);
		}

		builder.setSkipPushdown(true);
		QueryExpression query = builder.getQuery();

		if (isAlias)
			renameAlias(query, metaObject.getName(), objectName, true);

		FromClause joins = query.getJoins();
		if (joins != null) {
			for (Join join : joins.getItems ()) {           
				TableName reference = join.getFrom();
				// The subquery's join tables are registered as FROM locations before the WHERE is
				// mapped, so that mapping can resolve them.
				accessContext.addFromLocation(reference.getName(), reference);
			}
		}

		CompoundCondition where;
		if (query.getWhere() != null) {
			ConnectionBusMapping busMapping = new ConnectionBusMapping(accessContext);
			busMapping.setSecurityDisabled(true);

			CompoundCondition subWhere = query.getWhere();
			where = busMapping.mapGroup(subWhere, false);    
		} else {
			where = new CompoundCondition();
		}

		// After mapping, the alias's own FROM entry is removed and the joins are added to the
		// outer query, so the returned condition refers to them.
		accessContext.removeFromLocation(tableName);
		if (joins != null) {
			for (Join join : joins.getItems ()) {
				accessContext.addJoin(join);
			}
		}

		return where;
	}
    
	/**
	 * Builds the subquery for one XPath right. It aliases the object as "exist_" plus the absolute
	 * hash of its name so the alias cannot collide with the outer object name, then maps the
	 * subquery through its own QueryContext with unlimited association depth and security
	 * disabled, so its rows are not checked again.
	 */
	private QueryExpression buildExistQuery(IMetaObject metaObject, IMetaObject superObject, String associationName, String xpathConstraint, boolean hasRestriction, SelectColumn columnRef) {
		String objectName = "exist_" + Math.abs(metaObject.getName().hashCode());
		String xpath = "//" + objectName + xpathConstraint + "/id";
    	
    	XPathParser builder;
		if (accessContext.getFromLocations() != null) {
			builder = new XPathParser(accessContext.getCore(), xpath, accessContext.getFromLocations().keySet());
		} else {
			builder = new XPathParser(accessContext.getCore(), xpath);
		}
		
		boolean isReversed = !metaObject.isSubClassOf(superObject) && associationName != null;
		builder.setSkipPushdown(true);
		QueryExpression subQuery = builder.getQuery();
		renameAlias(subQuery, metaObject.getName(), objectName, true);
		
        if (isReversed) {
        	// Reversed case: the subquery's association must equal the super object's ID, which
        	// ties it to the outer row.
        	ComparisonCondition entityCondition = new ComparisonCondition(ComparisonOperator.EQUAL, new SelectColumn(associationName), new SelectColumn(superObject.getName() + "/ID"));
        	CompoundCondition where = subQuery.getWhere();
        	if (where == null) {
        		subQuery.setWhere(where = new CompoundCondition());
        		where.add(entityCondition);
        	} else {    
	        	// A WHERE with at most one condition just gets the equality added. A larger group
	        	// is wrapped in a new AND, so the equality applies to the whole existing group
	        	// whatever its operator.
	        	if (where.getConditions().size() <= 1) {
	        		where.add(entityCondition);
	        	} else {
	        		CompoundCondition mainCondition = new CompoundCondition(BooleanOperator.AND);
	        		mainCondition.add(entityCondition);
	        		mainCondition.add(where);
	        		subQuery.setWhere(mainCondition);
	        	}
        	}
        }
        
        RetrievalSchemaImpl schemaImpl = new RetrievalSchemaImpl();
        schemaImpl.setAssociationDepth(-1);
		QueryContext queryContext = new QueryContext(accessContext.getContext(), accessContext.getCore(), accessContext.getNameMapper(), accessContext.getRequest(), subQuery);
		queryContext.setMapping(accessContext);
		queryContext.setSchema(schemaImpl);
		queryContext.setSecurityDisabled(true);

		subQuery = QueryExpressionMapper.create(queryContext).getMainQuery();
        
        CompoundCondition where = subQuery.getWhere();
        // Correlate the first selected column of the sub query with the outer column
        if (!isReversed && hasRestriction) {
        	Expression column = subQuery.getColumns().get(0).copy();
        	ComparisonCondition entityCondition = new ComparisonCondition(ComparisonOperator.EQUAL, column,	columnRef);
        	if (where == null) {
        		subQuery.setWhere(where = new CompoundCondition());
        		where.add(entityCondition);
        	} else {    
	        	if (where.getConditions().size() <= 1) {
	        		where.getConditions().add(0, entityCondition);
	        	} else {
	        		CompoundCondition mainCondition = new CompoundCondition(BooleanOperator.AND);
	        		mainCondition.add(entityCondition);
	        		mainCondition.add(where);
	        		subQuery.setWhere(mainCondition);
	        	}
        	}
        }
        
        return subQuery;
	}

    /**
     * Only the first FROM item is checked. When its full name equals the alias, its real table
     * name is restored, and the alias too when renameOutput is set. Subqueries in the WHERE are
     * then handled recursively.
     */
    private void renameAlias(QueryExpression query, String table, String alias, boolean renameOutput) {
    	TableName tableRef = (TableName) query.getFrom().getItems().get(0);
    	if (alias.equals(tableRef.getFullName())) {
	    	tableRef.setName(table);
	    	if (renameOutput)
	    		tableRef.setAlias(alias);
    	}
    	
    	if (query.getWhere() != null)
    		renameAliasInCondition(query.getWhere(), table, alias);
    }
    
    /**
     * Walks nested groups and recurses into subqueries on either side of a comparison, with
     * renameOutput false, so only table names are restored there.
     */
    private void renameAliasInCondition(CompoundCondition condition, String table, String alias) {
    	for (ConditionExpression subCondition : condition.getConditions ()) {
    		if (subCondition instanceof CompoundCondition) {
    			renameAliasInCondition((CompoundCondition) subCondition, table, alias);
    		} else {
    			ComparisonCondition comparison = (ComparisonCondition) subCondition;
    			if (comparison.getLeft() instanceof SubQuery)
    				 renameAlias(((SubQuery) comparison.getLeft()).getQuery(), table, alias, false);
    			if (comparison.getRight() instanceof SubQuery)
    				renameAlias(((SubQuery) comparison.getRight()).getQuery(), table, alias, false);
    		}
    	}
    }
   
    public final boolean isAccessChecked() {
		return accessChecked;
	}

	public final void setAccessChecked(boolean checkAccess) {
		this.accessChecked = checkAccess;
	}

	public final void setNoRetrieval(boolean noRetrieval) {
		this.noRetrieval = noRetrieval;
	}

	public final void setIdOnly(boolean idOnly) {
		this.idOnly = idOnly;
	}
}
