/*
 * Runtime description of one entity: its name, module, inheritance links, primitive members,
 * associations, validations, indices and access rules. Setup code fills it through the add and set
 * methods. The declared adders also register into the broader maps, so the broader maps hold a
 * superset of the declared ones. addMetaObjectAccess folds each access into role sets for create,
 * delete and metadata access and pushes read roles onto existing members. Role-filtered access
 * lists are cached per user-role set on first query, so a cached list reflects only the accesses
 * registered at that time.
 */
package com.dravivo.core.objectmanagement.meta.metamodel;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.meta.datavalidation.DataValidation;
import com.dravivo.model.domainmodels.ModelEntity;
import com.dravivo.model.projects.ModelSecurityLevel;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MetaObject implements IMetaObject
{
	private String moduleName;
	private String name = "";
	private String superName = null;
	private MetaObject superObject = null;
	/**
	 * Null until setPersistable is called, so callers of isPersistable can see null.
	 */
	private Boolean persistable = null;
	/**
	 * Holds every primitive registered, both those from addDeclaredPrimitive and those added only
	 * through addPrimitive, keyed by name.
	 */
	private final Map<String, MetaPrimitive> primitives = new HashMap<String, MetaPrimitive>();
	private final Map<String, MetaPrimitive> declaredPrimitives = new HashMap<String, MetaPrimitive>();
	/**
	 * Subset of the declared primitives whose isVirtual is false.
	 */
	private final Map<String, MetaPrimitive> nonVirtualDeclaredPrimitives = new HashMap<String, MetaPrimitive>();
	private final Map<String, MetaAssociation> metaAssociationsParent = new HashMap<String, MetaAssociation>();
	private final Map<String, MetaAssociation> declaredMetaAssociationsParent = new HashMap<String, MetaAssociation>();
	private final Map<String, MetaAssociation> metaAssociationsChild = new HashMap<String, MetaAssociation>();
	private final Map<String, MetaAssociation> declaredMetaAssociationsChild = new HashMap<String, MetaAssociation>();
	/**
	 * getHighestSuperObject treats the last element as the top of the hierarchy.
	 */
	private List<MetaObject> superObjects = new ArrayList<MetaObject>();
	private List<MetaObject> subObjects = new ArrayList<MetaObject>();

	private final List<DataValidation> dataValidations = new ArrayList<DataValidation>();
	/**
	 * Keyed by the name of each validation's MetaPrimitive; a member with no validations has no
	 * entry.
	 */
	private final Map<String, List<DataValidation>> dataValidationsByMember = new ConcurrentHashMap<String, List<DataValidation>>();

	private final List<MetaObjectIndex> indices = new ArrayList<MetaObjectIndex>();

	private final List<MetaObjectAccess> metaObjectAccesses = new ArrayList<MetaObjectAccess>();
	private final List<MetaObjectAccess> metaObjectAccessesWithXPath = new ArrayList<MetaObjectAccess>();
	private final List<MetaObjectAccess> metaObjectAccessesWithoutXPath = new ArrayList<MetaObjectAccess>();

	/**
	 * Union of the allowed roles of every registered access; hasMetaDataAccess checks against it.
	 */
	private final Set<String> allowedMetaDataRoles = new HashSet<String>();

	private final Set<String> createRightsRoles = new HashSet<String>();
	private final Set<String> deleteRightsRolesIgnoringXPath = new HashSet<String>();

	/**
	 * Caches keyed by a user's full role-name set, so two users with the same roles share one
	 * list.
	 */
	private final Map<Set<String>, List<MetaObjectAccess>> metaObjectAccessesWithXPathByAllowedRoles = new ConcurrentHashMap<Set<String>, List<MetaObjectAccess>>();
	private final Map<Set<String>, List<MetaObjectAccess>> metaObjectAccessesWithoutXPathByAllowedRoles = new ConcurrentHashMap<Set<String>, List<MetaObjectAccess>>();

	private ModelEntity modelEntity;
	private short id;
	private final LocalComponent component;

	public MetaObject(final LocalComponent component)
	{
		this.component = component;
	}

	@Override
	public String toString() 
	{
		final StringBuilder sb = new StringBuilder("[MetaObject:");
		sb.append(" name=").append(getName());
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Returns a live view of the map values rather than a copy.
	 */
	public final Collection<MetaPrimitive> getMetaPrimitives()
	{
		return primitives.values();
	}

	@Override
	public final MetaPrimitive getMetaPrimitive(String primitiveName)
	{
		return primitives.get(primitiveName);
	}

	public final Collection<MetaPrimitive> getDeclaredMetaPrimitives()
	{
		return declaredPrimitives.values();
	}

	@Override
	public final MetaPrimitive getDeclaredMetaPrimitive(String primitiveName)
	{
		return declaredPrimitives.get(primitiveName);
	}

	public final Collection<MetaAssociation> getDeclaredMetaAssociationsChild()
	{
		return declaredMetaAssociationsChild.values();
	}

	@Override
	public final MetaAssociation getDeclaredMetaAssociationChild(String associationName)
	{
		return declaredMetaAssociationsChild.get(associationName);
	}

	public final Collection<MetaAssociation> getDeclaredMetaAssociationsParent()
	{
		return declaredMetaAssociationsParent.values();
	}

	@Override
	public final MetaAssociation getDeclaredMetaAssociationParent(String associationName)
	{
		return declaredMetaAssociationsParent.get(associationName);
	}

	@Override
	public final Collection<MetaAssociation> getMetaAssociationsChild()
	{
		return metaAssociationsChild.values();
	}

	@Override
	public final MetaAssociation getMetaAssociationChild(String associationName)
	{
		return metaAssociationsChild.get(associationName);
	}

	@Override
	public final Collection<MetaAssociation> getMetaAssociationsParent()
	{
		return metaAssociationsParent.values();
	}

	@Override
	public final MetaAssociation getMetaAssociationParent(String associationName)
	{
		return metaAssociationsParent.get(associationName);
	}

	@Override
	public final String getName()
	{
		return name;
	}

	public final List<MetaObject> getSubObjects()
	{
		return this.subObjects;
	}

	@Override
	public final List<MetaObject> getSuperObjects()
	{
		return this.superObjects;
	}

	public final void addPrimitive(MetaPrimitive primitive)
	{
		this.primitives.put(primitive.getName(), primitive);
	}

	/**
	 * A primitive with an existing name replaces the earlier entry in each map it goes into.
	 * Virtual primitives are left out of the non-virtual map.
	 */
	public final void addDeclaredPrimitive(MetaPrimitive primitive)
	{
		this.declaredPrimitives.put(primitive.getName(), primitive);
		addPrimitive(primitive);

		if (!primitive.isVirtual())
		{
			nonVirtualDeclaredPrimitives.put(primitive.getName(), primitive);
		}
	}

	public final void addDeclaredMetaAssociationChild(MetaAssociation association)
	{
		this.declaredMetaAssociationsChild.put(association.getName(), association);
		addMetaAssociationChild(association);
	}

	public final void addDeclaredMetaAssociationParent(MetaAssociation association)
	{
		this.declaredMetaAssociationsParent.put(association.getName(), association);
		addMetaAssociationParent(association);
	}

	public final void addMetaAssociationChild(MetaAssociation association)
	{
		this.metaAssociationsChild.put(association.getName(), association);
	}

	public final void addMetaAssociationParent(MetaAssociation association)
	{
		this.metaAssociationsParent.put(association.getName(), association);
	}

	public final void setName(String name)
	{
		this.name = name;
	}

	public final void setSubObjects(List<MetaObject> subObjects)
	{
		this.subObjects = subObjects;
	}

	public final void setSuperObjects(List<MetaObject> superObjects)
	{
		this.superObjects = superObjects;
	}

	public final String getSuperName()
	{
		return this.superName;
	}

	public final void setSuperName(String superName)
	{
		this.superName = superName;
	}

	/**
	 * Reads the flag from the topmost super object's generalization, so every subclass reports its
	 * hierarchy root's setting. That object's model entity must be set.
	 */
	public final boolean hasChangedByAttr()
	{
		MetaObject objectToCheck = getHighestSuperObject();
		return objectToCheck.getModelEntity().getGeneralization().getHasChangedBy();
	}

	public final boolean hasChangedDateAttr()
	{
		MetaObject objectToCheck = getHighestSuperObject();
		return objectToCheck.getModelEntity().getGeneralization().getHasChangedDate();
	}

	public final boolean hasCreatedDateAttr()
	{
		MetaObject objectToCheck = getHighestSuperObject();
		return objectToCheck.getModelEntity().getGeneralization().getHasCreatedDate();
	}

	public final boolean hasOwnerAttr()
	{
		MetaObject objectToCheck = getHighestSuperObject();
		return objectToCheck.getModelEntity().getGeneralization().getHasOwner();
	}

	@Override
	public final MetaObject getSuperObject()
	{
		return this.superObject;
	}

	public final void setSuperObject(MetaObject superObject)
	{
		this.superObject = superObject;
	}

	/**
	 * With an empty super-object list the object is its own top.
	 */
	public final MetaObject getHighestSuperObject()
	{
		return this.superObjects.size() == 0 ? this : this.superObjects.get(superObjects.size() - 1);
	}

	public final Collection<MetaPrimitive> getNonVirtualDeclaredMetaPrimitives()
	{
		return nonVirtualDeclaredPrimitives.values();
	}

	/**
	 * The validation's MetaPrimitive must be set before this call, because its name is the key.
	 * Validations for the same member build up in insertion order.
	 */
	public final void addDataValidation(DataValidation dataValidation)
	{
		this.dataValidations.add(dataValidation);

		String memberName = dataValidation.getMetaPrimitive().getName();

		List<DataValidation> foundDataValidations = dataValidationsByMember.get(memberName);
		if (foundDataValidations == null)
		{
			foundDataValidations = new ArrayList<DataValidation>();
			dataValidationsByMember.put(memberName, foundDataValidations);
		}
		foundDataValidations.add(dataValidation);
	}

	@Override
	public final List<DataValidation> getDataValidations()
	{
		return dataValidations;
	}

	@Override
	public final List<DataValidation> getDataValidationsByMember(String memberName)
	{
		// Returns null, not an empty list, for a member with no validations.
		return dataValidationsByMember.get(memberName);
	}

	public final String getModuleName()
	{
		return this.moduleName;
	}

	public final void setModuleName(String moduleName)
	{
		this.moduleName = moduleName;
	}

	/**
	 * Roles from an access with allowCreate or allowDelete are added to the matching role sets.
	 * Roles from every access go into the metadata role set.
	 */
	public final void addMetaObjectAccess(MetaObjectAccess access)
	{
		this.metaObjectAccesses.add(access);

		if (access.isAllowCreate())
		{
			createRightsRoles.addAll(access.getAllowedUserRoles());
		}

		if (access.isAllowDelete())
		{
			deleteRightsRolesIgnoringXPath.addAll(access.getAllowedUserRoles());
		}

		this.allowedMetaDataRoles.addAll(access.getAllowedUserRoles());

		// Each read member name is looked up first among primitives, then among parent
		// associations. A name found in neither is only logged as a warning, so those members must
		// be registered before the access.
		for (String memberName : access.getReadAccessMembers())
		{
			if (primitives.containsKey(memberName))
			{
				primitives.get(memberName).addAllowedMetaDataRoles(access.getAllowedUserRoles());
			}
			else if (this.metaAssociationsParent.containsKey(memberName))
			{
				this.metaAssociationsParent.get(memberName).addAllowedRoles(access.getAllowedUserRoles());
			}
			else
			{
				component.core().getLogger("SchemeManager").warn("Trying to configure MetaMemberAccess for non-existing member " + memberName + " in MetaObject " + name);
			}
		}

		// Only an empty-string constraint counts as having no XPath. Any other value goes to the
		// with-XPath list, including null, since "".equals(null) is false.
		if ("".equals(access.getXpathConstraint()))
		{
			metaObjectAccessesWithoutXPath.add(access);
		}
		else
		{
			metaObjectAccessesWithXPath.add(access);
		}
	}

	public final List<MetaObjectAccess> getMetaObjectAccesses()
	{
		return this.metaObjectAccesses;
	}

	/**
	 * Builds, on first request for a role set, the accesses sharing at least one role with the
	 * user. For example, user roles {A, B} match an access allowing {B, C}. Later calls with the
	 * same set return the cached list.
	 */
	@Override
	public final List<MetaObjectAccess> getMetaObjectAccessesWithoutXPath(IContext context)
	{
		Set<String> userRoles = context.getSession().getUserRolesNames();

		List<MetaObjectAccess> result = metaObjectAccessesWithoutXPathByAllowedRoles.get(userRoles);
		if (result == null)
		{
			result = new ArrayList<MetaObjectAccess>();
			for (MetaObjectAccess access : metaObjectAccessesWithoutXPath)
			{
				if (!Collections.disjoint(access.getAllowedUserRoles(), userRoles))
				{
					result.add(access);
				}
			}
			metaObjectAccessesWithoutXPathByAllowedRoles.put(userRoles, result);
		}
		return result;
	}

	/**
	 * Same caching and role-overlap filtering as the without-XPath variant, applied to accesses
	 * that carry an XPath constraint.
	 */
	@Override
	public final List<MetaObjectAccess> getMetaObjectAccessesWithXPath(IContext context)
	{
		Set<String> userRoles = context.getSession().getUserRolesNames();

		List<MetaObjectAccess> result = metaObjectAccessesWithXPathByAllowedRoles.get(userRoles);
		if (result == null)
		{
			result = new ArrayList<MetaObjectAccess>();
			for (MetaObjectAccess access : metaObjectAccessesWithXPath)
			{
				if (!Collections.disjoint(access.getAllowedUserRoles(), userRoles))
				{
					result.add(access);
				}
			}
			metaObjectAccessesWithXPathByAllowedRoles.put(userRoles, result);
		}
		return result;

	}

	public final List<MetaObjectIndex> getIndices()
	{
		return this.indices;
	}

	public void addIndex(MetaObjectIndex index)
	{
		this.indices.add(index);
	}

	/**
	 * The other object is passed first and this object second to core().isSubClassOf.
	 */
	@Override
	public boolean isSubClassOf(IMetaObject otherMetaObject)
	{
		return component.core().isSubClassOf(otherMetaObject, this);
	}

	/**
	 * For user entities under CHECKEVERYTHING, the answer depends only on whether the session has
	 * at least one grantable role, and sudo is not consulted. Otherwise a sudo context or any
	 * overlap with the create roles grants the right.
	 */
	public final boolean hasCreateRights(IContext context)
	{
		if (isUser() && 
				this.component.projectStore().getSecurity().getSecurityLevel() == ModelSecurityLevel.CHECKEVERYTHING)
			return context.getSession().getGrantableRoleNames().size() > 0;
		return context.isSudo() || !Collections.disjoint(createRightsRoles, context.getSession().getUserRolesNames());
	}

	public final boolean hasDeleteRightsIgnoringXPath(IContext context)
	{
		// Grants the right to a sudo context or to any session sharing a role with the delete
		// roles, without evaluating any XPath constraint.
		return context.isSudo() || !Collections.disjoint(deleteRightsRolesIgnoringXPath, context.getSession().getUserRolesNames());
	}

	public final boolean hasMetaDataAccess(IContext context)
	{
		// These system entities are always accessible
		if (context.isSudo() || "System.User".equals(getName()) || "System.UserRole".equals(getName()) || "System.Image".equals(getName()) || "System.FileDocument".equals(getName()))
		{
			return true;
		}

		// For any other entity, one shared role between the session and the union of access roles
		// grants metadata access.
		return !Collections.disjoint(allowedMetaDataRoles, context.getSession().getUserRolesNames());
	}

	public void setModelEntity(final ModelEntity entity)
	{
		modelEntity = entity;
	}

	public ModelEntity getModelEntity()
	{
		return modelEntity;
	}

	/**
	 * Requires setModelEntity to have been called first.
	 */
	public UUID getModelGUID()
	{
		return modelEntity.getDataStorageGuid();
	}

	@Override
	public short getId()
	{
		return id;
	}

	public void setId(final short id)
	{
		this.id = id;
	}

	@Override
	public Boolean isPersistable()
	{
		return persistable;
	}

	public void setPersistable(final Boolean persistable)
	{
		this.persistable = persistable;
	}

	public LocalComponent getComponent()
	{
		return component;
	}

	@Override
	public boolean isUser() {
		// Decided by core().isSubClassOf with the System.User meta object looked up by name.
		return this.isSubClassOf(component.core().getMetaObject("System.User"));
	}

	@Override
	public boolean isFileDocument() {
		return this.isSubClassOf(component.core().getMetaObject("System.FileDocument"));
	}
}
