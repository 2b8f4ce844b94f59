/*
 * Holds the runtime metadata of one entity type: its members, associations, inheritance links,
 * data validations, indices and access rules, plus role sets derived from those rules. The add and
 * set methods fill it. addMetaObjectAccess looks members up by name, so primitives and parent
 * associations must be added before any access that names them. Getters return the stored lists
 * and live map value views, not copies. Permission checks compare the role sets with the session's
 * roles, and the XPath-split access lists are filtered per role combination and cached on first
 * request.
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

public class MetaObject implements IMetaObject {

  private String moduleName;

  /**
   * Empty string until setName is called; toString, hasMetaDataAccess and the access warning all
   * read this value.
   */
  private String name = "";

  /**
   * superName, superObject and superObjects are set independently, and none of their setters
   * updates the others.
   */
  private String superName = null;
  private MetaObject superObject = null;
  /**
   * Boxed so that it stays null when persistability was never set; isPersistable returns that null
   * as is.
   */
  private Boolean persistable = null;
  
  /**
   * Every primitive added through either add method, keyed by name, so a later member with the
   * same name replaces the earlier one.
   */
  private final Map<String, MetaPrimitive> primitives = new HashMap<String, MetaPrimitive>();
  private final Map<String, MetaPrimitive> declaredPrimitives = new HashMap<String, MetaPrimitive>();
  /**
   * The subset of declaredPrimitives whose isVirtual is false.
   */
  private final Map<String, MetaPrimitive> nonVirtualDeclaredPrimitives = new HashMap<String, MetaPrimitive>();
  /**
   * addMetaObjectAccess resolves read-access names here after primitives, but it never looks in
   * the child maps.
   */
  private final Map<String, MetaAssociation> metaAssociationsParent = new HashMap<String, MetaAssociation>();
  private final Map<String, MetaAssociation> declaredMetaAssociationsParent = new HashMap<String, MetaAssociation>();
  private final Map<String, MetaAssociation> metaAssociationsChild = new HashMap<String, MetaAssociation>();
  private final Map<String, MetaAssociation> declaredMetaAssociationsChild = new HashMap<String, MetaAssociation>();
  /**
   * getHighestSuperObject takes the last element as the root; setSuperObjects replaces the list
   * reference without copying it.
   */
  private List<MetaObject> superObjects = new ArrayList<MetaObject>();

  private List<MetaObject> subObjects = new ArrayList<MetaObject>();
  
  private final List<DataValidation> dataValidations = new ArrayList<DataValidation>();
  /**
   * The same validations as dataValidations, grouped by member name; a member without validations
   * has no entry.
   */
  private final Map<String, List<DataValidation>> dataValidationsByMember = new HashMap<String, List<DataValidation>>();
  private final List<MetaObjectIndex> indices = new ArrayList<MetaObjectIndex>();

  private final List<MetaObjectAccess> metaObjectAccesses = new ArrayList<MetaObjectAccess>();
  private final List<MetaObjectAccess> metaObjectAccessesWithXPath = new ArrayList<MetaObjectAccess>();
  private final List<MetaObjectAccess> metaObjectAccessesWithoutXPath = new ArrayList<MetaObjectAccess>();
  /**
   * Union of the allowed roles of every access added, used by hasMetaDataAccess.
   */
  private final Set<String> allowedMetaDataRoles = new HashSet<String>();
  /**
   * Roles from accesses that allow create; any one role shared with the session grants create
   * rights.
   */
  private final Set<String> createRightsRoles = new HashSet<String>();
  /**
   * Roles from accesses that allow delete, collected whatever their XPath constraint, hence the
   * name.
   */
  private final Set<String> deleteRightsRolesIgnoringXPath = new HashSet<String>();

  // Cached MetaObjectAccess information split by combination of roles
  private final Map<Set<String>, List<MetaObjectAccess>> metaObjectAccessesWithXPathByAllowedRoles = Collections.synchronizedMap(new HashMap<Set<String>, List<MetaObjectAccess>>());
  private final Map<Set<String>, List<MetaObjectAccess>> metaObjectAccessesWithoutXPathByAllowedRoles = Collections.synchronizedMap(new HashMap<Set<String>, List<MetaObjectAccess>>());

  /**
   * Must be set before getModelGUID is called, and on the root object before the has...Attr
   * methods run.
   */
  private ModelEntity modelEntity;
  /**
   * Stored as a short; 0 until setId is called.
   */
  private short id;

  /**
   * Supplies logging, the type hierarchy check, project security and meta-object lookup.
   */
  private final LocalComponent component;

  public MetaObject(LocalComponent component) {
    this.component = component;
  }

  @Override
  public String toString() {
    // For a type named System.User this yields "[MetaObject: name=System.User]".
    StringBuilder b = new StringBuilder("[MetaObject:");
    b.append(" name=").append(getName());
    b.append("]");
    
    return b.toString();
  }
  
  @Override
  public final Collection<MetaPrimitive> getMetaPrimitives() {
    // Returns the map's live values view, so later addPrimitive calls show through it.
    return primitives.values();
  }

  @Override
  public final MetaPrimitive getMetaPrimitive(String name) {
    return primitives.get(name);
  }

  @Override
  public final Collection<MetaPrimitive> getDeclaredMetaPrimitives() {
    return declaredPrimitives.values();
  }

  @Override
  public final MetaPrimitive getDeclaredMetaPrimitive(String name) {
    return declaredPrimitives.get(name);
  }

  @Override
  public final Collection<MetaAssociation> getDeclaredMetaAssociationsChild() {
    return declaredMetaAssociationsChild.values();
  }

  @Override
  public final MetaAssociation getDeclaredMetaAssociationChild(String name) {
    return declaredMetaAssociationsChild.get(name);
  }

  @Override
  public final Collection<MetaAssociation> getDeclaredMetaAssociationsParent() {
    return declaredMetaAssociationsParent.values();
  }

  @Override
  public final MetaAssociation getDeclaredMetaAssociationParent(String name) {
    return declaredMetaAssociationsParent.get(name);
  }

  @Override
  public final Collection<MetaAssociation> getMetaAssociationsChild() {
    return metaAssociationsChild.values();
  }

  @Override
  public final MetaAssociation getMetaAssociationChild(String name) {
    return metaAssociationsChild.get(name);
  }

  @Override
  public final Collection<MetaAssociation> getMetaAssociationsParent() {
    return metaAssociationsParent.values();
  }

  @Override
  public final MetaAssociation getMetaAssociationParent(String name) {
    return metaAssociationsParent.get(name);
  }

  @Override
  public final String getName() {
    return name;
  }

  @Override
  public final List<MetaObject> getSubObjects() {
    return subObjects;
  }

  @Override
  public final List<MetaObject> getSuperObjects() {
    return superObjects;
  }
  
  /**
   * Adds only to the full map; addDeclaredPrimitive is the path for members this type declares
   * itself.
   */
  public final void addPrimitive(final MetaPrimitive primitive) {
    this.primitives.put(primitive.getName(), primitive);
  }

  /**
   * Registers the primitive in up to three maps: the declared map, the full map, and the
   * non-virtual declared map when isVirtual is false.
   */
  public final void addDeclaredPrimitive(final MetaPrimitive primitive) {
    this.declaredPrimitives.put(primitive.getName(), primitive);
    addPrimitive(primitive);

    if (!primitive.isVirtual()) {
      this.nonVirtualDeclaredPrimitives.put(primitive.getName(), primitive);
    }
  }

  /**
   * A declared child association goes into both the declared and the full child maps.
   */
  public final void addDeclaredMetaAssociationChild(final MetaAssociation association) {
    this.declaredMetaAssociationsChild.put(association.getName(), association);
    addMetaAssociationChild(association);
  }

  public final void addDeclaredMetaAssociationParent(final MetaAssociation association) {
    this.declaredMetaAssociationsParent.put(association.getName(), association);
    addMetaAssociationParent(association);
  }

  public final void addMetaAssociationChild(final MetaAssociation association) {
    this.metaAssociationsChild.put(association.getName(), association);
  }

  public final void addMetaAssociationParent(final MetaAssociation association) {
    this.metaAssociationsParent.put(association.getName(), association);
  }

  public final void setName(final String name) {
    this.name = name;
  }

  public final void setSubObjects(List<MetaObject> subObjects) {
    this.subObjects = subObjects;
  }

  public final void setSuperObjects(final List<MetaObject> superClasses) {
    this.superObjects = superClasses;
  }

  @Override
  public final String getSuperName() {
    return superName;
  }

  public final void setSuperName(String superName) {
    this.superName = superName;
  }

  @Override
  public final boolean hasChangedByAttr() {
  	// Reads the flag from the root object's model entity, so a subtype reports its root's setting
  	// rather than its own.
  	return getHighestSuperObject().getModelEntity().getMaybeGeneralization().getHasChangedByAttr();
  }
  
  @Override
  public final boolean hasChangedDateAttr() {
  	return getHighestSuperObject().getModelEntity().getMaybeGeneralization().getHasChangedDateAttr();
  }
  
  @Override
  public final boolean hasCreatedDateAttr() {
  	return getHighestSuperObject().getModelEntity().getMaybeGeneralization().getHasCreatedDateAttr();
  }
  
  @Override
  public final boolean hasOwnerAttr() {
  	return getHighestSuperObject().getModelEntity().getMaybeGeneralization().getHasOwnerAttr();
  }
  
	@Override
	public final MetaObject getSuperObject()
	{
		return superObject;
	}

	/**
	 * Sets only the single superObject reference; superObjects and getHighestSuperObject are
	 * unaffected.
	 */
	public final void setSuperObject(MetaObject superObject)
	{
		this.superObject = superObject;
	}

  public final MetaObject getHighestSuperObject() {
    // With superObjects [A, B] this returns B; with an empty list the object is its own root.
    return this.superObjects.size() == 0 ? this : this.superObjects.get(this.superObjects.size() - 1);
  }

  @Override
  public final Collection<MetaPrimitive> getNonVirtualDeclaredMetaPrimitives() {
    return this.nonVirtualDeclaredPrimitives.values();
  }

  /**
   * The validation's getMetaPrimitive must be set, since its name picks the member group.
   * Validations are appended, so they come back in the order they were added.
   */
  public final void addDataValidation(final DataValidation dataValidation) {
    this.dataValidations.add(dataValidation);
    String memberName = dataValidation.getMetaPrimitive().getName();
    List<DataValidation> memberDataValidations = this.dataValidationsByMember.get(memberName);
    if (memberDataValidations == null) {
      memberDataValidations = new ArrayList<DataValidation>();
      this.dataValidationsByMember.put(memberName, memberDataValidations);
    }
    memberDataValidations.add(dataValidation);
  }

  @Override
  public final List<DataValidation> getDataValidations() {
    return this.dataValidations;
  }

  /**
   * Returns null, not an empty list, for a member with no validations.
   */
  @Override
  public final List<DataValidation> getDataValidationsByMember(final String memberName) {
    return this.dataValidationsByMember.get(memberName);
  }

  @Override
  public final String getModuleName() {
    return moduleName;
  }

  public final void setModuleName(final String moduleName) {
    this.moduleName = moduleName;
  }

  /**
   * Role sets only grow here; an access added twice is listed twice but leaves the sets unchanged.
   */
  public final void addMetaObjectAccess(MetaObjectAccess metaObjectAccess) {
    this.metaObjectAccesses.add(metaObjectAccess);

    if(metaObjectAccess.isAllowCreate())
      this.createRightsRoles.addAll(metaObjectAccess.getAllowedUserRoles());

    if(metaObjectAccess.isAllowDelete())
      this.deleteRightsRolesIgnoringXPath.addAll(metaObjectAccess.getAllowedUserRoles());

    this.allowedMetaDataRoles.addAll(metaObjectAccess.getAllowedUserRoles());

    // grant meta data access to the readable primitives and associations
    for (String primitiveOrAssociationName : metaObjectAccess.getReadAccessMembers()) {
      // Primitives are searched first, then parent associations; any other name only produces a
      // warning, and its roles are not granted.
      if (this.primitives.containsKey(primitiveOrAssociationName)) {
        MetaPrimitive metaPrimitive = this.primitives.get(primitiveOrAssociationName);
        metaPrimitive.addAllowedMetaDataRoles(metaObjectAccess.getAllowedUserRoles());
      } else if (this.metaAssociationsParent.containsKey(primitiveOrAssociationName)) {
        MetaAssociation metaAssociation = this.metaAssociationsParent.get(primitiveOrAssociationName);
        metaAssociation.addAllowedRoles(metaObjectAccess.getAllowedUserRoles());
      } else {
        component.core().getLogger("SchemeManager").warn("Trying to configure MetaMemberAccess for non-existing member " + primitiveOrAssociationName + " in MetaObject " + this.name);
      }
    }
    
    // Only an exactly empty constraint counts as having no XPath; null or whitespace puts the
    // access in the with-XPath list.
    if ("".equals(metaObjectAccess.getXpathConstraint())) {
      metaObjectAccessesWithoutXPath.add(metaObjectAccess);
    } else {
      metaObjectAccessesWithXPath.add(metaObjectAccess);
    }
  }

  @Override
  public final List<MetaObjectAccess> getMetaObjectAccesses() {
    return this.metaObjectAccesses;
  }

  /**
   * Retrieves all meta data access that does not contain an XPath expression and
   * that has at least one role in common with the current user
   * @param context The current user context
   * @return All meta data access that does not contain an XPath expression
   */
  @Override
  public final List<MetaObjectAccess> getMetaObjectAccessesWithoutXPath(IContext context) {
    // The session's role-name set itself is the cache key, so sessions with equal role sets share
    // one cached list.
    Set<String> roles = context.getSession().getUserRolesNames();
    List<MetaObjectAccess> result = metaObjectAccessesWithoutXPathByAllowedRoles.get(roles);
    
    // The list is built once per role combination, so accesses added after a combination was
    // cached are missing from it. Roles {Admin, Viewer} keep an access allowed for {Viewer},
    // because the two sets are not disjoint.
    if (result == null) {
      result = new ArrayList<MetaObjectAccess>();
      for (MetaObjectAccess metaObjectAccess: metaObjectAccessesWithoutXPath) {
        if (!Collections.disjoint(metaObjectAccess.getAllowedUserRoles(), roles)) {
          result.add(metaObjectAccess);
        }
      }
      // Every later caller with the same roles gets this same list instance.
      metaObjectAccessesWithoutXPathByAllowedRoles.put(roles, result);
    }
    
    return result;
  }

  /**
   * Retrieves all meta data access that does contain an XPath expression and
   * that has at least one role in common with the current user
   * @param context The current user context
   * @return All meta data access that does contain an XPath expression
   */
  @Override
  public final List<MetaObjectAccess> getMetaObjectAccessesWithXPath(IContext context) {
    // Same caching scheme as the without-XPath lookup, applied to the with-XPath list.
    Set<String> roles = context.getSession().getUserRolesNames();
    List<MetaObjectAccess> result = metaObjectAccessesWithXPathByAllowedRoles.get(roles);
    
    if (result == null) {
      result = new ArrayList<MetaObjectAccess>();
      for (MetaObjectAccess metaObjectAccess: metaObjectAccessesWithXPath) {
        if (!Collections.disjoint(metaObjectAccess.getAllowedUserRoles(), roles)) {
          result.add(metaObjectAccess);
        }
      }
      metaObjectAccessesWithXPathByAllowedRoles.put(roles, result);
    }
    
    return result;
  }

  @Override
  public final List<MetaObjectIndex> getIndices() {
		return indices;
	}

  public void addIndex(MetaObjectIndex metaObjectIndex) {
    this.indices.add(metaObjectIndex);
  }

  @Override
  public boolean isSubClassOf(IMetaObject superClass) {
    return this.component.core().isSubClassOf(superClass, this);
  }

  public final boolean hasCreateRights(IContext context) {
    // For user entities under CHECKEVERYTHING, create rights depend only on the session having at
    // least one grantable role; sudo and createRightsRoles are not consulted.
    if(isUser() && component.projectStore().getSecurity().getSecurityLevel() == ModelSecurityLevel.CHECKEVERYTHING)
      return context.getSession().getGrantableRoleNames().size() > 0;

    // Otherwise sudo, or any role shared between createRightsRoles and the session, grants
    // creation.
    return context.isSudo() || !Collections.disjoint(this.createRightsRoles, context.getSession().getUserRolesNames());
  }

  public final boolean hasDeleteRightsIgnoringXPath(IContext context) {
    // A role counts here if any access lets it delete, even when that access has an XPath
    // constraint limiting which objects.
    return context.isSudo() || !Collections.disjoint(this.deleteRightsRolesIgnoringXPath, context.getSession().getUserRolesNames());
  }

  @Override
  public final boolean hasMetaDataAccess(IContext context) {
    // Sudo and these four entities, matched by exact name, always pass; a subclass of System.User
    // is not matched by this name check.
    if(context.isSudo() || "System.User".equals(this.getName()) || "System.UserRole".equals(this.getName()) || "System.Image".equals(this.getName()) || "System.FileDocument".equals(this.getName()))
      return true;
    return !Collections.disjoint(this.allowedMetaDataRoles, context.getSession().getUserRolesNames());
  }

  public void setModelEntity(ModelEntity modelEntity) {
    this.modelEntity = modelEntity;
  }

  public ModelEntity getModelEntity() {
    return this.modelEntity;
  }

	@Override
	public UUID getModelGUID() {
    // Throws a NullPointerException if setModelEntity was never called.
    return this.modelEntity.getGUID();
	}
  
	@Override
	public short getId()
	{
		return id;
	}

	public void setId(short id)
	{
		this.id = id;
	}

  @Override
  public Boolean isPersistable() {
    return this.persistable;
  }

  public void setPersistable(Boolean persistable) {
    this.persistable = persistable;
  }

  @Override
  public LocalComponent getComponent() {
    return this.component;
  }

  @Override
  public boolean isUser() {
    // Looks up System.User in the core on each call and passes it to the core's hierarchy check;
    // isFileDocument does the same for System.FileDocument.
    return this.isSubClassOf(component.core().getMetaObject("System.User"));
  }

  @Override
  public boolean isFileDocument() {
    return this.isSubClassOf(component.core().getMetaObject("System.FileDocument"));
  }
  
}
