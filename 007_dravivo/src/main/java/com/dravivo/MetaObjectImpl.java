/*
 * Holds the runtime description of one meta object: its name, module, super-object chain,
 * attributes, associations, validation rules, indices and access rules. It answers create, delete
 * and meta data access questions for a session context. Attributes and associations sit in paired
 * maps, one for declared members and one for declared plus inherited ones, and each declared add
 * method writes both. addObjectAccess spreads an access rule's roles into the create, delete and
 * meta data role sets and onto the attributes and parent associations named as read members, then
 * files the rule by whether it has an XPath constraint. Lists of matching rules are cached per
 * session role set on the first lookup, so registration has to finish before lookups start.
 */
package com.dravivo;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.model.domainmodels.ModelEntity;
import com.dravivo.model.projects.ModelSecurityLevel;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class MetaObjectImpl implements IMetaObject {

    private String moduleName;

    // The name of the meta object.
    private String name;
    // The name of the super meta object.
    private String superName;
    // The MetaObject that represents the superObject.
    private MetaObjectImpl superObject;

    /**
     * This is boxed so that null can stand for "not yet set". The constructor leaves it null, and
     * isPersistable hands that null back.
     */
    private Boolean persistable;

    // The name-indexed map of declared and inherited MetaPrimitives.
    private final Map<String, MetaPrimitiveImpl> primitivesByName = new HashMap<>();
    // The name-indexed map of all declared MetaPrimitives.
    private final Map<String, MetaPrimitiveImpl> declaredPrimitivesByName = new HashMap<>();
    // The name-indexed map of all non-virtual declared MetaPrimitives.
    private final Map<String, MetaPrimitiveImpl> nonVirtualPrimitivesByName = new HashMap<>();

    // The name-indexed map of declared and inherited MetaAssociations for which this MetaObject represents the parent.
    private final Map<String, MetaAssociation> parentAssociationsByName = new HashMap<>();
    // The name-indexed map of all declared MetaAssociations for which this MetaObject represents the parent.
    private final Map<String, MetaAssociation> declaredParentAssociationsByName = new HashMap<>();

    // The name-indexed map of declared and inherited MetaAssociations for which this MetaObject represents the child.
    private final Map<String, MetaAssociation> childAssociationsByName = new HashMap<>();
    // The name-indexed map of all declared MetaAssociations for which this MetaObject represents the child.
    private final Map<String, MetaAssociation> declaredChildAssociationsByName = new HashMap<>();

    /**
     * Both lists are replaced wholesale by their setters rather than filled here.
     * getMostSpecificObject and the four has...Attr checks read the last element of superObjects.
     */
    private List<MetaObjectImpl> superObjects = new ArrayList<>();
    private List<MetaObjectImpl> subObjects = new ArrayList<>();

    /**
     * Each rule lives in both structures. The flat list keeps insertion order, and the per-member
     * lists are keyed by the name of the rule's primitive; only addDataValidation fills them.
     */
    private final List<ValidationRule> dataValidations = new ArrayList<>();
    private final Map<String, List<ValidationRule>> dataValidationsByMember = new HashMap<>();

    // All indices defined on this MetaObject
    private final List<MetaObjectIndexImpl> indices = new ArrayList<>();

    // A list of all MetaObjectAccess instances that declare access to this MetaObject.
    private final List<MetaObjectAccessImpl> objectAccesses = new ArrayList<>();
    // A list of all MetaObjectAccess instances that declare access to this MetaObject, and have an XPath constraint declared.
    private final List<MetaObjectAccessImpl> xpathObjectAccesses = new ArrayList<>();
    // A list of all MetaObjectAccess instances that declare access to this MetaObject, but without an XPath constraint.
    private final List<MetaObjectAccessImpl> objectAccessesWithoutXPath = new ArrayList<>();

    // keeps track of shared MetaDataAccessRoles
    private final Set<String> metaDataAccessRoles = new HashSet<>();

    // keeps track of create related roles
    private final Set<String> createRoles = new HashSet<>();

    // keeps track of delete related roles
    private final Set<String> deleteRoles = new HashSet<>();

    /**
     * The key is a session's role-name set, and the value lists the XPath-constrained accesses
     * that share at least one role with that set. The map is wrapped with
     * Collections.synchronizedMap so that sessions on different threads can read and fill it.
     */
    private final Map<Set<String>, List<MetaObjectAccessImpl>> xpathAccessCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * This is the same role-set-keyed cache as xpathAccessCache, but for the accesses without an
     * XPath constraint.
     */
    private final Map<Set<String>, List<MetaObjectAccessImpl>> accessCache = Collections.synchronizedMap(new HashMap<>());

    private ModelEntity modelEntity;

    private short id;

    /**
     * This is a final link to the component. Through it the object reaches the core logger, the
     * meta object lookup and the subclass test, plus the project store's security level and user
     * roles.
     */
    private final LocalComponent component;

    /**
     * The object starts with an empty name and with no super name, super object or persistable
     * flag. Every other field is filled later by setters and add methods.
     */
    public MetaObjectImpl(LocalComponent component) {
        this.name = "";
        this.superName = null;
        this.superObject = null;
        this.persistable = null;
        this.component = component;
    }

    /**
     * Generate a human-readable description of this MetaObject.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[MetaObject:");
        builder.append(" name=").append(getName());
        builder.append("]");
        return builder.toString();
    }

    @Override
    public final Collection<MetaPrimitiveImpl> getMetaPrimitives() {
        // Returns the live values view of the declared-plus-inherited map, so it reflects later
        // additions. HashMap gives no defined order.
        return this.primitivesByName.values();
    }

    public final MetaPrimitiveImpl findMetaPrimitive(String name) {
        // Gives null when no attribute of that name is declared or inherited.
        return this.primitivesByName.get(name);
    }

    @Override
    public final Collection<MetaPrimitiveImpl> getDeclaredMetaPrimitives() {
        return this.declaredPrimitivesByName.values();
    }

    public final MetaPrimitiveImpl findDeclaredMetaPrimitive(String name) {
        return this.declaredPrimitivesByName.get(name);
    }

    @Override
    public final Collection<MetaAssociation> getDeclaredMetaAssociationsChild() {
        return this.declaredChildAssociationsByName.values();
    }

    public final MetaAssociation findDeclaredMetaAssociationChild(String name) {
        return this.declaredChildAssociationsByName.get(name);
    }

    @Override
    public final Collection<MetaAssociation> getDeclaredMetaAssociationsParent() {
        return this.declaredParentAssociationsByName.values();
    }

    public final MetaAssociation findDeclaredMetaAssociationParent(String name) {
        return this.declaredParentAssociationsByName.get(name);
    }

    @Override
    public final Collection<MetaAssociation> getMetaAssociationsChild() {
        return this.childAssociationsByName.values();
    }

    public final MetaAssociation findMetaAssociationChild(String name) {
        return this.childAssociationsByName.get(name);
    }

    @Override
    public final Collection<MetaAssociation> getMetaAssociationsParent() {
        return this.parentAssociationsByName.values();
    }

    public final MetaAssociation findMetaAssociationParent(String name) {
        return this.parentAssociationsByName.get(name);
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final List<MetaObjectImpl> getSubObjects() {
        return this.subObjects;
    }

    @Override
    public final List<MetaObjectImpl> getSuperObjects() {
        return this.superObjects;
    }

    public final void addMetaPrimitive(MetaPrimitiveImpl metaPrimitiveImpl) {
        // The map is keyed by name, so a later primitive with the same name replaces the earlier
        // one. Called on its own, this method leaves the declared maps untouched.
        this.primitivesByName.put(metaPrimitiveImpl.getName(), metaPrimitiveImpl);
    }

    public final void addDeclaredMetaPrimitive(MetaPrimitiveImpl metaPrimitiveImpl) {
        // Writes the declared map, then the combined map. The non-virtual map is written only if
        // isVirtual is false at this moment, so setVirtual has to run before this call.
        this.declaredPrimitivesByName.put(metaPrimitiveImpl.getName(), metaPrimitiveImpl);
        this.addMetaPrimitive(metaPrimitiveImpl);
        if (!metaPrimitiveImpl.isVirtual()) {
            this.nonVirtualPrimitivesByName.put(metaPrimitiveImpl.getName(), metaPrimitiveImpl);
        }
    }

    public final void addDeclaredMetaAssociationChild(MetaAssociation metaAssociation) {
        // Follows the same pattern as attributes: declared child associations always land in the
        // combined map too, while addMetaAssociationChild on its own skips the declared map.
        this.declaredChildAssociationsByName.put(metaAssociation.getName(), metaAssociation);
        this.addMetaAssociationChild(metaAssociation);
    }

    public final void addDeclaredMetaAssociationParent(MetaAssociation metaAssociation) {
        this.declaredParentAssociationsByName.put(metaAssociation.getName(), metaAssociation);
        this.addMetaAssociationParent(metaAssociation);
    }

    public final void addMetaAssociationChild(MetaAssociation metaAssociation) {
        this.childAssociationsByName.put(metaAssociation.getName(), metaAssociation);
    }

    public final void addMetaAssociationParent(MetaAssociation metaAssociation) {
        this.parentAssociationsByName.put(metaAssociation.getName(), metaAssociation);
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setSubObjects(List<MetaObjectImpl> subObjects) {
        // Stores the caller's list itself, so later changes to that list show through
        // getSubObjects.
        this.subObjects = subObjects;
    }

    public final void setSuperObjects(List<MetaObjectImpl> superObjects) {
        this.superObjects = superObjects;
    }

    /**
     * Gets the name of the super MetaObject.
     *
     * @return The name of the super MetaObject.
     */
    @Override
    public final String getSuperName() {
        return this.superName;
    }

    public final void setSuperName(String superName) {
        this.superName = superName;
    }

    @Override
    public final boolean hasChangedByAttr() {
        // The flag is read from the model entity of getMostSpecificObject rather than of this
        // object. hasChangedDateAttr, hasCreatedDateAttr and hasOwnerAttr follow the same path, so
        // that object needs its model entity set first.
        return this.getMostSpecificObject()
                .getModelEntity()
                .getMaybeGeneralization()
                .getHasChangedByAttr();
    }

    @Override
    public final boolean hasChangedDateAttr() {
        return this.getMostSpecificObject()
                .getModelEntity()
                .getMaybeGeneralization()
                .getHasChangedDateAttr();
    }

    @Override
    public final boolean hasCreatedDateAttr() {
        return this.getMostSpecificObject()
                .getModelEntity()
                .getMaybeGeneralization()
                .getHasCreatedDateAttr();
    }

    @Override
    public final boolean hasOwnerAttr() {
        return this.getMostSpecificObject()
                .getModelEntity()
                .getMaybeGeneralization()
                .getHasOwnerAttr();
    }

    /**
     * Gets the MetaObject that is the super MetaObject.
     *
     * @return the super MetaObject
     */
    public final MetaObjectImpl resolveSuperObject() {
        // Returns only what setSuperObject stored; superName is not used to look anything up here.
        return this.superObject;
    }

    public final void setSuperObject(MetaObjectImpl metaObjectImpl) {
        this.superObject = metaObjectImpl;
    }

    public final MetaObjectImpl getMostSpecificObject() {
        // With superObjects [A, B] this returns B; with an empty list it returns this object
        // itself.
        return this.superObjects.size() == 0 ? this : superObjects.get(superObjects.size() - 1);
    }

    public final Collection<MetaPrimitiveImpl> getNonVirtualDeclaredMetaPrimitives() {
        return this.nonVirtualPrimitivesByName.values();
    }

    public final void addDataValidation(ValidationRule validationRule) {

        dataValidations.add(validationRule);

        // Rules are grouped by attribute name. The first rule for a name creates its list and
        // later rules append to it, so two rules on Email give a two-element list.
        String attributeName = validationRule.getPrimitive().getName();
        List<ValidationRule> validationsForMember = dataValidationsByMember.get(attributeName);

        if (validationsForMember == null) {
            validationsForMember = new ArrayList<ValidationRule>();
            dataValidationsByMember.put(attributeName, validationsForMember);
        }

        validationsForMember.add(validationRule);
    }

    @Override
    public final List<ValidationRule> getDataValidations() {
        return this.dataValidations;
    }

    @Override
    public final List<ValidationRule> getDataValidationsByMember(String attributeName) {
        // Gives null, not an empty list, for an attribute without rules.
        return dataValidationsByMember.get(attributeName);
    }

    @Override
    public final String getModuleName() {
        return this.moduleName;
    }

    public final void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * Call this only after the attributes and parent associations are added and after the access's
     * read members are filled, because read members are matched against those maps here. Also call
     * it before the first access lookup for any role set, because cached lists are not rebuilt.
     */
    public final void addObjectAccess(MetaObjectAccessImpl metaObjectAccess) {
        this.objectAccesses.add(metaObjectAccess);

        // collect the different access roles for create and delete
        if (metaObjectAccess.isAllowCreate()) {
            // The role sets absorb duplicates, so a role granted by several access rules is stored
            // once.
            createRoles.addAll(metaObjectAccess.getAllowedUserRoles());
        }
        if (metaObjectAccess.isAllowDelete()) {
            deleteRoles.addAll(metaObjectAccess.getAllowedUserRoles());
        }

        // Every rule's roles count toward meta data access, whatever its create and delete flags.
        metaDataAccessRoles.addAll(metaObjectAccess.getAllowedUserRoles());

        // Only read members hand out roles; write members are not looked at here. Each name is
        // tried as an attribute first and as a parent association second. For example, a member
        // Name found among the attributes gives its roles to that attribute, and the association
        // map is skipped.
        Set<String> readAccessMembers = metaObjectAccess.getReadAccessMembers();
        for (String readAccessMember : readAccessMembers) {
            MetaPrimitiveImpl primitiveWithSameName = this.primitivesByName.get(readAccessMember);
            if (primitiveWithSameName != null) {
                primitiveWithSameName.addUserRoles(metaObjectAccess.getAllowedUserRoles());
            } else {
                MetaAssociation associationWithSameName = this.parentAssociationsByName.get(readAccessMember);
                if (associationWithSameName != null) {
                    associationWithSameName.addUserRoles(metaObjectAccess.getAllowedUserRoles());
                } else {
                    // An unknown name is only logged, under the name that
                    // ComponentNames.SCHEME_MANAGER spells, and the loop moves on.
                    getComponent().core().getLogger("SchemeManager")
                            .warn("Trying to configure MetaMemberAccess for non-existing member " + readAccessMember + " in MetaObject " + this.name);
                }
            }
        }

        // Only the empty string counts as no constraint; a null constraint is filed with the XPath
        // accesses.
        if ("".equals(metaObjectAccess.getXpathConstraint())) {
            this.objectAccessesWithoutXPath.add(metaObjectAccess);
        } else {
            this.xpathObjectAccesses.add(metaObjectAccess);
        }
    }

    @Override
    public final List<MetaObjectAccessImpl> getMetaObjectAccesses() {
        return this.objectAccesses;
    }

    @Override
    public final List<MetaObjectAccessImpl> getMetaObjectAccessesWithoutXPath(IContext context) {
        Set<String> userRoleNames = context.getSession().getUserRolesNames();
        // The session's role set is the cache key, for example {Admin, User}. On the first call
        // for that set, the XPath-free accesses are scanned and those whose roles share at least
        // one name with it are kept. If two threads miss at the same time, both build the list and
        // the later put wins, with the same entries either way.
        List<MetaObjectAccessImpl> accessibleMetaObjectAccesses = accessCache.get(userRoleNames);
        if (accessibleMetaObjectAccesses == null) {
            accessibleMetaObjectAccesses = new ArrayList<MetaObjectAccessImpl>();
            for (MetaObjectAccessImpl objectAccess : objectAccessesWithoutXPath) {
                if (!Collections.disjoint(objectAccess.getAllowedUserRoles(), userRoleNames)) {
                    accessibleMetaObjectAccesses.add(objectAccess);
                }
            }

            accessCache.put(userRoleNames, accessibleMetaObjectAccesses);
        }
        return accessibleMetaObjectAccesses;
    }

    @Override
    public final List<MetaObjectAccessImpl> getMetaObjectAccessesWithXPath(IContext context) {
        Set<String> userRoleNames = context.getSession().getUserRolesNames();

        // Works the same way over the XPath-constrained accesses, cached in xpathAccessCache.
        List<MetaObjectAccessImpl> accessibleMetaObjectAccesses = xpathAccessCache.get(userRoleNames);
        if (accessibleMetaObjectAccesses == null) {
            accessibleMetaObjectAccesses = new ArrayList<MetaObjectAccessImpl>();
            for (MetaObjectAccessImpl objectAccess : xpathObjectAccesses) {
                if (!Collections.disjoint(objectAccess.getAllowedUserRoles(), userRoleNames)) {
                    accessibleMetaObjectAccesses.add(objectAccess);
                }
            }

            xpathAccessCache.put(userRoleNames, accessibleMetaObjectAccesses);
        }
        return accessibleMetaObjectAccesses;
    }

    @Override
    public final List<MetaObjectIndexImpl> getIndices() {
        return this.indices;
    }

    public void addIndex(MetaObjectIndexImpl index) {
        indices.add(index);
    }

    @Override
    public boolean isSubClassOf(IMetaObject metaObject) {
        // Passes the argument first and this object second to the core's subclass test.
        return getComponent().core().isSubClassOf(metaObject, this);
    }

    public final boolean hasCreateAccess(IContext context) {

        // Ensure we do not grant create access when there is no role being passed in.
        if ((isUser() && getComponent().projectStore().getSecurity().getSecurityLevel() == ModelSecurityLevel.CHECKEVERYTHING)) {
            if (context.getSession().getGrantableRoleNames().size() > 0) {
                return true;
            } else {
                return false;
            }
        }

        if (context.isSudo()) {
            return true;
        }
        // A shared role decides the result. For example, createRoles {Admin} with session roles
        // {User, Admin} gives true, and an empty createRoles gives false.
        return !Collections.disjoint(this.createRoles, context.getSession().getUserRolesNames());
    }

    public final boolean hasDeleteAccess(IContext context) {
        // There is no user-object branch here: sudo is checked first, then a shared role with
        // deleteRoles.
        if (context.isSudo()) {
            return true;
        }
        return !Collections.disjoint(this.deleteRoles, context.getSession().getUserRolesNames());
    }

    /**
     * Check on meta data access. This method only checks for object allowing, so primitive are not part of this check.
     */
    @Override
    public final boolean hasMetaDataAccess(IContext context) {
        if (context.isSudo()) {
            return true;
        }

        //return early for special system objects
        if ("System.User".equals(getName()) || "System.UserRole".equals(getName())
                || "System.Image".equals(getName()) || "System.FileDocument".equals(getName())) {
            return true;
        }

        // metaDataAccessRoles holds the roles of every registered access rule, so any rule that
        // names one of the session's roles grants access.
        return !Collections.disjoint(this.metaDataAccessRoles, context.getSession().getUserRolesNames());
    }

    public void setModelEntity(ModelEntity entity) {
        this.modelEntity = entity;
    }

    /** Gets the model entity of this MetaObjectImpl. */
    public ModelEntity getModelEntity() {
        return this.modelEntity;
    }

    @Override
    public UUID getModelGUID() {
        // setModelEntity must be called first, because the GUID is read from the model entity, not
        // stored here.
        return this.getModelEntity().getGUID();
    }

    @Override
    public short getId() {
        return this.id;
    }

    public void setId(short id) {
        this.id = id;
    }

    @Override
    public Boolean isPersistable() {
        return persistable;
    }

    public void setPersistable(Boolean persistable) {
        this.persistable = persistable;
    }

    public LocalComponent getComponent() {
        return component;
    }

    public boolean isUser() {
        // System.User is looked up through the core on each call. hasCreateAccess relies on this
        // to pick its user-object branch.
        return this.isSubClassOf(component.core().getMetaObject("System.User"));
    }

    public boolean isFileDocument() {
        return isSubClassOf(component.core().getMetaObject("System.FileDocument"));
    }

    /**
     * @return the super meta object, or null if this MetaObject doesn't generalize any
     */
    @Override
    public IMetaObject getSuperObject() {
        // Returns the same field that resolveSuperObject returns.
        return this.resolveSuperObject();
    }

    @Override
    public IMetaAssociation getMetaAssociationParent(String name) {
        // This and the IMetaObject lookups below wrap the matching find methods, returning the
        // same object under the interface type.
        return this.findMetaAssociationParent(name);
    }

    @Override
    public IMetaAssociation getMetaAssociationChild(String name) {
        return this.findMetaAssociationChild(name);
    }

    @Override
    public IMetaAssociation getDeclaredMetaAssociationParent(String name) {
        return this.findDeclaredMetaAssociationParent(name);
    }

    @Override
    public IMetaAssociation getDeclaredMetaAssociationChild(String name) {
        return this.findDeclaredMetaAssociationChild(name);
    }

    @Override
    public IMetaPrimitive getDeclaredMetaPrimitive(String name) {
        return this.findDeclaredMetaPrimitive(name);
    }

    @Override
    public IMetaPrimitive getMetaPrimitive(String name) {
        return this.findMetaPrimitive(name);
    }
}
