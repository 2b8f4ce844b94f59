/*
 * Turns the component's model store into the runtime schema: enumerations, meta objects with their
 * primitives and indexes, associations, inheritance chains, validation rules and access rights,
 * and finally one prototype object per entity. initialize runs these steps in a fixed order,
 * because each step reads what earlier steps put into the shared maps and meta objects. After
 * that, getInstance(context, typeName) and getAllDravivoObjects clone prototypes, while the
 * data-row overloads and addToInstance fill clones from database rows and apply per-member read
 * and write rights. Lookups work by qualified name, by dotted attribute path, or by entity id once
 * registerEntityIdentifiers has run.
 */
package com.dravivo.core.objectmanagement;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.EqualsToValidationRule;
import com.dravivo.LengthValidationRule;
import com.dravivo.MetaAssociation;
import com.dravivo.MetaEnumValue;
import com.dravivo.MetaEnumerationImpl;
import com.dravivo.MetaObjectAccessImpl;
import com.dravivo.MetaObjectImpl;
import com.dravivo.MetaObjectIndexImpl;
import com.dravivo.MetaPrimitiveImpl;
import com.dravivo.RangeValidationRule;
import com.dravivo.RegExValidationRule;
import com.dravivo.RequiredValidationRule;
import com.dravivo.UniqueValidationRule;
import com.dravivo.ValidationRule;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.conf.Tokens;
import com.dravivo.core.conf.UserPermissions;
import com.dravivo.core.objectmanagement.member.DravivoAutoNumber;
import com.dravivo.core.objectmanagement.member.DravivoBinary;
import com.dravivo.core.objectmanagement.member.DravivoBoolean;
import com.dravivo.core.objectmanagement.member.DravivoCurrency;
import com.dravivo.core.objectmanagement.member.DravivoDateTime;
import com.dravivo.core.objectmanagement.member.DravivoEnum;
import com.dravivo.core.objectmanagement.member.DravivoFloat;
import com.dravivo.core.objectmanagement.member.DravivoHashString;
import com.dravivo.core.objectmanagement.member.DravivoInteger;
import com.dravivo.core.objectmanagement.member.DravivoLong;
import com.dravivo.core.objectmanagement.member.DravivoObjectReference;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.core.objectmanagement.member.DravivoString;
import com.dravivo.languages.mxpath.MxPathASTBuilder;
import com.dravivo.languages.mxpath.ast.MxPathConstraint;
import com.dravivo.model.domainmodels.ModelAccessRule;
import com.dravivo.model.domainmodels.ModelAssociation;
import com.dravivo.model.domainmodels.ModelAttribute;
import com.dravivo.model.domainmodels.ModelCalculatedValue;
import com.dravivo.model.domainmodels.ModelEntity;
import com.dravivo.model.domainmodels.ModelEntityIndex;
import com.dravivo.model.domainmodels.ModelEqualsToRuleInfo;
import com.dravivo.model.domainmodels.ModelMaxLengthRuleInfo;
import com.dravivo.model.domainmodels.ModelMemberAccess;
import com.dravivo.model.domainmodels.ModelMemberAccessRights;
import com.dravivo.model.domainmodels.ModelRangeRuleInfo;
import com.dravivo.model.domainmodels.ModelRegExRuleInfo;
import com.dravivo.model.domainmodels.ModelRequiredRuleInfo;
import com.dravivo.model.domainmodels.ModelStoredValue;
import com.dravivo.model.domainmodels.ModelUniqueRuleInfo;
import com.dravivo.model.domainmodels.ModelValidationRule;
import com.dravivo.model.domainmodels.ModelValueType;
import com.dravivo.model.enumerations.ModelEnumeration;
import com.dravivo.model.enumerations.ModelEnumerationValue;
import com.dravivo.model.projects.ModelSecurityLevel;
import com.dravivo.model.security.ModelProjectSecurity;
import com.dravivo.model.security.ModelUserRole;
import com.dravivo.modelstorage.ComponentModelStore;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IIdentifierGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.paths.Paths;
import com.dravivo.util.timezone.TimeZoneUtil;
import com.dravivo.util.uuid.NameSpaceUUID;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@link SchemeManager} implementation that builds {@link MetaObjectImpl} and {@link MetaAssociation} instances
 * from the component's model store.
 */
public final class SchemeManagerImpl implements SchemeManager {

    /**
     * Project-level store that supplies the security settings and the user roles used by
     * addFullObjectAccess and addUserManagerAccessRights.
     */
    private final ProjectModelStore modelProjectStore;
    private final LocalComponent component;
    /**
     * Registry of every entity, keyed by qualified name such as "Module.Entity". Every later
     * initialization step iterates this map.
     */
    private final Map<String, MetaObjectImpl> metaObjectsByName = new HashMap<>();
    /**
     * Holds only the entities whose module name is exactly "System". initializeObjectInstances
     * uses it to build their prototypes before the others.
     */
    private final Map<String, MetaObjectImpl> systemMetaObjectsByName = new HashMap<>();
    /**
     * Stays empty until registerEntityIdentifiers runs. Until then getObjectType and
     * isSubClassOf(String, Short) fail for every id.
     */
    private final Map<Short, MetaObjectImpl> metaObjectsByEntityId = Maps.newHashMap();
    private final Map<String, MetaEnumerationImpl> enumerationsByName = Maps.newHashMap();
    /**
     * Filled only by the first loop of initializeAssociations. The generated System.owner and
     * System.changedBy associations go into the list below but not into this map, so
     * getMetaAssociation returns null for them.
     */
    private final Map<String, MetaAssociation> associationsMap = new HashMap<>();
    /**
     * Holds every association, both the generated system ones and the model ones, in the order
     * they were created.
     */
    private final List<MetaAssociation> associations = new ArrayList<>();
    /**
     * Maps a parent entity name to the associations it is the parent of. Entities that are parent
     * of nothing have no key.
     */
    private final Map<String, List<MetaAssociation>> associationsParentChild = new HashMap<>();
    private final Map<String, List<MetaAssociation>> associationsChildParent = new HashMap<>();
    private final ComponentModelStore componentModelStore;
    private final ModelProjectSecurity security;
    /**
     * Not final because it is only assigned in initializeObjectInstances; it is null until
     * initialize has run.
     */
    private Map<String, DravivoObject> dravivoObjectsByName;
    /**
     * For each entity name, its ancestors nearest first. With C extends B extends A, "C" maps to
     * [B, A] and the root "A" maps to an empty list.
     */
    private final Map<String, List<String>> superNames = new HashMap<>();
    /**
     * For each entity name, every entity whose ancestor list contains it. These are all
     * descendants, not just direct children; with C extends B extends A, "A" maps to B and C.
     */
    private final Map<String, List<String>> subNames = new HashMap<>();

    public SchemeManagerImpl(final LocalComponent component) {

        if (component == null) {
            throw new IllegalArgumentException("Model component store must not be null");
        }
        // The project store, component store and security settings are all taken from the
        // component here, and later methods read these fields without checking them again.
        this.modelProjectStore = component.projectStore();
        this.componentModelStore = component.store();
        this.security = modelProjectStore.getSecurity();

        if (modelProjectStore == null) {
            throw new IllegalArgumentException("Model project store must not be null");
        }

        this.component = component;
    }

    /**
     * The order is required. Enumerations come first so enum attributes can resolve them. Default
     * attributes come before associations so that the generated owner and changedBy associations
     * get indexed. Associations and validations come before inheritance, which copies them down to
     * subtypes. Security needs the resolved super and sub objects. Prototypes come last because
     * createMembers reads the complete member lists.
     */
    @Override
    public void initialize() {

        initializeEnumerations();

        initializeMetaObjects();
        initializeDefaultAttributes();
        initializeAssociations();
        initializeMetaObjectsInheritance();
        initializeDataValidation();
        initializeSecurity();

        initializeObjectInstances();
    }

    private void initializeEnumerations() {

        // One MetaEnumerationImpl is built per model enumeration and keyed by its qualified name,
        // which is the same string that ENUM attributes store.
        for (ModelEnumeration enumeration : componentModelStore.getEnumerations().values()) {

            MetaEnumerationImpl impl = new MetaEnumerationImpl(enumeration.getQualifiedName());
            for (ModelEnumerationValue value : enumeration.getValues()) {
                // The caption is stored as the string form of the caption's id, not as its text.
                impl.addValue(new MetaEnumValue(impl, value.getName(), String.valueOf(value.getCaption().getId()), value.getImage()));
            }
            enumerationsByName.put(impl.getName(), impl);

        }

    }

    private void initializeMetaObjects() {

        // Each meta object gets only the attributes its entity declares; inherited attributes are
        // added later by initializeMetaObjectsInheritance.
        for (ModelEntity entity : componentModelStore.getModelEntities().values()) {

            MetaObjectImpl metaObject = new MetaObjectImpl(component);
            metaObject.setName(entity.getQualifiedName());
            // The generalization name may be null or empty for a root entity, and later steps
            // treat both cases as having no super entity.
            metaObject.setSuperName(entity.getMaybeGeneralization().getGeneralization());
            metaObject.setPersistable(entity.getMaybeGeneralization().getPersistable());
            metaObject.setModelEntity(entity);
            metaObject.setModuleName(entity.getModule().getName());

            //set meta primitives
            for (ModelAttribute attribute : entity.getAttributes()) {

                MetaPrimitiveImpl newPrimitive = new MetaPrimitiveImpl();
                newPrimitive.setModelGUID(attribute.getGUID());
                ModelValueType valueType = attribute.getValue();
                // A stored attribute keeps its default value string. Any other value type is cast
                // to ModelCalculatedValue, and its microflow name is stored as the primitive's
                // virtual action name.
                if (valueType instanceof ModelStoredValue) {
                    newPrimitive.setDefaultValue(((ModelStoredValue) valueType).getDefaultValue());
                    newPrimitive.setVirtual(false);
                } else {
                    newPrimitive.setVirtualActionName(((ModelCalculatedValue) valueType).getMicroflow());
                    newPrimitive.setVirtual(true);
                }
                newPrimitive.setLength(attribute.getLength());
                newPrimitive.setName(attribute.getName());
                newPrimitive.setParent(metaObject);
                // Each model attribute type maps to the primitive type of the same name. Only
                // DateTime also copies the localize flag, and only Enum also resolves an
                // enumeration.
                switch (attribute.getType()) {
                    case AUTONUMBER:
                        newPrimitive.setType(IMetaPrimitive.PrimitiveType.AutoNumber);
                        break;
                    case BINARY:
                        newPrimitive.setType(IMetaPrimitive.PrimitiveType.Binary);
                        break;
                    case BOOLEAN:
                        newPrimitive.setType(IMetaPrimitive.PrimitiveType.Boolean);
                        break;
                    case CURRENCY:
                        newPrimitive.setType(IMetaPrimitive.PrimitiveType.Currency);
                        break;
                    case DATETIME:
                        newPrimitive.setType(IMetaPrimitive.PrimitiveType.DateTime);
                        newPrimitive.setLocalizeDate(attribute.getLocalizeDate());
                        break;
                    case ENUM: {
                        newPrimitive.setType(IMetaPrimitive.PrimitiveType.Enum);
                        // An empty enumeration name leaves the enumeration unset. A name that
                        // initializeEnumerations did not register yields null from the map lookup.
                        if (!attribute.getEnumeration().isEmpty()) {
                            newPrimitive.setEnumeration(enumerationsByName.get(attribute.getEnumeration()));
                        }
                        break;
                    }
                    case FLOAT:
                        newPrimitive.setType(IMetaPrimitive.PrimitiveType.Float);
                        break;
                    case INTEGER:
                        newPrimitive.setType(IMetaPrimitive.PrimitiveType.Integer);
                        break;
                    case LONG:
                        newPrimitive.setType(IMetaPrimitive.PrimitiveType.Long);
                        break;
                    case STRING:
                        newPrimitive.setType(IMetaPrimitive.PrimitiveType.String);
                        break;
                    case HASHSTRING:
                        newPrimitive.setType(IMetaPrimitive.PrimitiveType.HashString);
                        break;

                }

                metaObject.addDeclaredMetaPrimitive(newPrimitive);
            }

            // Initialize the list of meta attribute indexes.
            for (ModelEntityIndex metaEntityIndex : entity.getIndexes()) {
                MetaObjectIndexImpl metaObjectIndex = new MetaObjectIndexImpl();
                metaObjectIndex.setModelGUID(metaEntityIndex.getGUID());

                for (ModelAttribute modelAttribute : metaEntityIndex.getAttributePointers()) {
                    metaObjectIndex.addAttribute(metaObject.findMetaPrimitive(modelAttribute.getName()));
                }

                metaObject.addIndex(metaObjectIndex);
            }

            // The name match is exact and case-sensitive. Entities from the "System" module are
            // registered in both maps.
            if (metaObject.getModuleName().equals("System")) {
                this.systemMetaObjectsByName.put(metaObject.getName(), metaObject);
            }

            this.metaObjectsByName.put(metaObject.getName(), metaObject);
        }
    }

    /**
     * Only root entities, those with no super name, get the generated owner and changedBy
     * associations and the changedDate and createdDate primitives. Subtypes receive these later
     * when initializeMetaObjectsInheritance copies their ancestors' declared members.
     */
    private void initializeDefaultAttributes() {

        for (MetaObjectImpl metaObject : metaObjectsByName.values()) {

            // A null super name and an empty super name both mark a root entity.
            boolean hasSuperObject = metaObject.getSuperName() != null && !metaObject.getSuperName().equals("") ? true : false;

            if (!hasSuperObject) {
                if (metaObject.hasOwnerAttr()) {
                    MetaAssociation metaAssociation = new MetaAssociation();
                    // The id is built by NameSpaceUUID from the fixed member name and this
                    // entity's GUID, so two entities with the same generated member still get
                    // different ids.
                    metaAssociation.setModelGUID(NameSpaceUUID.nameUUIDFromString(
                        "System.owner", metaObject.getModelEntity().getGUID()));
                    metaAssociation.setParentEntity(metaObject);
                    // The generated association points from this entity, as parent, to the
                    // System.User entity, as child. It only goes into the associations list, and
                    // the second loop of initializeAssociations indexes it.
                    metaAssociation.setChildEntity(metaObjectsByName.get("System.User"));
                    metaAssociation.setName("System.owner");
                    metaAssociation.setAssociationType(IMetaAssociation.AssociationType.REFERENCE);
                    metaAssociation.setOwner(IMetaAssociation.AssociationOwner.DEFAULT);
                    metaAssociation.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDBUTKEEPPARENTS);
                    metaAssociation.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS);
                    // The role name fields are left empty. For model associations,
                    // initializeAssociations uses these fields to carry error-message ids.
                    metaAssociation.setChildRoleName("");
                    metaAssociation.setParentRoleName("");

                    associations.add(metaAssociation);
                }

                if (metaObject.hasChangedByAttr()) {
                    MetaAssociation metaAssociation = new MetaAssociation();
                    metaAssociation.setModelGUID(NameSpaceUUID.nameUUIDFromString(
                        "System.changedBy", metaObject.getModelEntity().getGUID()));
                    metaAssociation.setParentEntity(metaObject);
                    metaAssociation.setChildEntity(metaObjectsByName.get("System.User"));
                    metaAssociation.setName("System.changedBy");
                    metaAssociation.setAssociationType(IMetaAssociation.AssociationType.REFERENCE);
                    metaAssociation.setOwner(IMetaAssociation.AssociationOwner.DEFAULT);
                    metaAssociation.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDBUTKEEPPARENTS);
                    metaAssociation.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS);
                    metaAssociation.setChildRoleName("");
                    metaAssociation.setParentRoleName("");

                    associations.add(metaAssociation);
                }

                if (metaObject.hasChangedDateAttr()) {
                    // The generated date primitive is a localized, stored DateTime with an empty
                    // default. createPrimitive passes that empty default to
                    // parseInitialValueFromString.
                    MetaPrimitiveImpl primitive = new MetaPrimitiveImpl();
                    primitive.setModelGUID(NameSpaceUUID.nameUUIDFromString(
                        "changedDate", metaObject.getModelEntity().getGUID()));
                    primitive.setLocalizeDate(true);
                    primitive.setParent(metaObject);
                    primitive.setName("changedDate");
                    primitive.setType(IMetaPrimitive.PrimitiveType.DateTime);
                    primitive.setVirtual(false);
                    primitive.setDefaultValue("");
                    metaObject.addDeclaredMetaPrimitive(primitive);
                }

                if (metaObject.hasCreatedDateAttr()) {
                    MetaPrimitiveImpl primitive = new MetaPrimitiveImpl();
                    primitive.setModelGUID(NameSpaceUUID.nameUUIDFromString(
                        "createdDate", metaObject.getModelEntity().getGUID()));
                    primitive.setLocalizeDate(true);
                    primitive.setParent(metaObject);
                    primitive.setName("createdDate");
                    primitive.setType(IMetaPrimitive.PrimitiveType.DateTime);
                    primitive.setVirtual(false);
                    primitive.setDefaultValue("");
                    metaObject.addDeclaredMetaPrimitive(primitive);
                }
            }

        }

    }

    /**
     * The first loop converts each model association and registers it by name. The second loop
     * indexes every association, including the generated system ones, by parent name and child
     * name, and attaches it to both meta objects.
     */
    private void initializeAssociations() {

        for (ModelAssociation association : componentModelStore.getModelerAssociations().values()) {

            MetaAssociation metaAssociation = new MetaAssociation();
            metaAssociation.setModelGUID(association.getGUID());
            metaAssociation.setChildEntity(metaObjectsByName.get(association.getChildPointer().getQualifiedName()));
            metaAssociation.setName(association.getQualifiedName());

            // Only the DEFAULT and BOTH owner types are accepted. Any other owner type, or any
            // other association type below, throws and aborts initialize.
            switch (association.getOwner()) {
                case DEFAULT:
                    metaAssociation.setOwner(IMetaAssociation.AssociationOwner.DEFAULT);
                    break;
                case BOTH:
                    metaAssociation.setOwner(IMetaAssociation.AssociationOwner.BOTH);
                    break;
                default:
                    throw new CoreRuntimeException("Unknown owner type '" + association.getOwner() + "' for association '" + association.getQualifiedName() + "'");
            }

            switch (association.getType()) {
                case REFERENCE:
                    metaAssociation.setAssociationType(IMetaAssociation.AssociationType.REFERENCE);
                    break;
                case REFERENCESET:
                    metaAssociation.setAssociationType(IMetaAssociation.AssociationType.REFERENCESET);
                    break;
                default:
                    throw new CoreRuntimeException("Unknown association type '" + association.getType() + "' for association '" + association.getQualifiedName() + "'");
            }

            metaAssociation.setParentEntity(metaObjectsByName.get(association.getParentPointer().getQualifiedName()));
            // The child and parent delete behaviours map one to one. Only the
            // delete-if-no-references cases also copy an error-message id, and they store it in
            // the role name field of that side.
            switch (association.getDeleteBehavior().getChildDeleteBehavior()) {
                case DELETEMEANDREFERENCES:
                    metaAssociation.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDANDPARENTSASWELL);
                    break;
                case DELETEMEBUTKEEPREFERENCES:
                    metaAssociation.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDBUTKEEPPARENTS);
                    break;
                case DELETEMEIFNOREFERENCES:
                    metaAssociation.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDONLYIFITHASNOPARENTS);
                    // The child role name field receives the string form of the child error
                    // message's id. The other two behaviours leave the field unset.
                    metaAssociation.setChildRoleName(String.valueOf(association.getDeleteBehavior().getChildErrorMessage().getId()));
                    break;
            }
            switch (association.getDeleteBehavior().getParentDeleteBehavior()) {
                case DELETEMEANDREFERENCES:
                    metaAssociation.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTANDCHILDSASWELL);
                    break;
                case DELETEMEBUTKEEPREFERENCES:
                    metaAssociation.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS);
                    break;
                case DELETEMEIFNOREFERENCES:
                    metaAssociation.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTONLYIFITHASNOCHILDS);
                    metaAssociation.setParentRoleName(String.valueOf(association.getDeleteBehavior().getParentErrorMessage().getId()));
                    break;
            }

            associations.add(metaAssociation);
            associationsMap.put(metaAssociation.getName(), metaAssociation);
        }

        // This loop covers the generated associations as well as the model ones. Each list is
        // fetched or created, appended to, and put back under the entity name.
        for (MetaAssociation association : associations) {

            List<MetaAssociation> list = associationsParentChild.get(association.getParentEntity().getName());

            if (list == null) {
                list = new ArrayList<>();
            }

            list.add(association);

            // Every association is declared on its parent side. createMembers later turns it into
            // a reference member of the parent entity.
            association.getParentEntity().addDeclaredMetaAssociationParent(association);
            this.associationsParentChild.put(association.getParentEntity().getName(), list);

            list = associationsChildParent.get(association.getChildEntity().getName());

            if (list == null) {
                list = new ArrayList<>();
            }

            list.add(association);

            association.getChildEntity().addDeclaredMetaAssociationChild(association);

            // With BOTH ownership, the child entity also lists the association on its parent side,
            // so both ends of the association hold it there.
            if (association.getOwner() == IMetaAssociation.AssociationOwner.BOTH) {
                association.getChildEntity().addDeclaredMetaAssociationParent(association);
            }

            this.associationsChildParent.put(association.getChildEntity().getName(), list);
        }
    }

    private void initializeMetaObjectsInheritance() {
        // Super names must be resolved before sub names, because initializeSubNames reads the
        // superNames lists. Both must run before the copy loop, which relies on getSuperObjects
        // being set.
        initializeSuperNames();
        initializeSubNames();

        // Copy the primitives, associations and validations declared by the super entity types.
        for (MetaObjectImpl metaObject : metaObjectsByName.values()) {
            // Members are copied from every ancestor, not only the direct super. Each ancestor
            // contributes just its declared members, so with C extends B extends A, C receives
            // what B and A each declare.
            for (MetaObjectImpl superObject : metaObject.getSuperObjects()) {
                for (MetaPrimitiveImpl primitive : superObject.getDeclaredMetaPrimitives()) {
                    metaObject.addMetaPrimitive(primitive);
                }
                for (MetaAssociation association : superObject.getDeclaredMetaAssociationsChild()) {
                    metaObject.addMetaAssociationChild(association);
                }
                for (MetaAssociation association : superObject.getDeclaredMetaAssociationsParent()) {
                    metaObject.addMetaAssociationParent(association);
                }

                for (ValidationRule validationRule : superObject.getDataValidations()) {
                    metaObject.addDataValidation(validationRule);
                }
            }
        }

    }

    /**
     * Follows super names through metaObjectsByName until it reaches a null or empty name, or a
     * name that is not registered. An unregistered name ends the chain silently, and only the
     * ancestors found before it are recorded.
     */
    private void initializeSuperNames() {
        List<String> names;
        List<MetaObjectImpl> objects;
        for (MetaObjectImpl metaObject : this.metaObjectsByName.values()) {

            names = new ArrayList<>();
            objects = new ArrayList<>();
            String superName = metaObject.getSuperName();
            while (superName != null && !"".equals(superName)) {

                MetaObjectImpl testObj = metaObjectsByName.get(superName);
                if (testObj == null) {
                    break;
                }
                names.add(superName);
                objects.add(testObj);
                superName = testObj.getSuperName();
            }
            // An entry is stored for every entity, even when the list is empty. initializeSubNames
            // and isSubClassOf depend on this.
            superNames.put(metaObject.getName(), names);
            metaObject.setSuperObjects(objects);
            // The nearest ancestor, at index 0, becomes the direct super object. Root entities get
            // no super object set.
            if (objects.size() > 0) {
                metaObject.setSuperObject(objects.get(0));
            }
        }

    }
    /**
     * Compares every pair of entities, so the cost grows with the square of the entity count. The
     * order of each sub list follows the HashMap's iteration order.
     */
    private void initializeSubNames() {

        List<String> names;
        List<MetaObjectImpl> objects;
        for (MetaObjectImpl metaObject : this.metaObjectsByName.values()) {
            names = new ArrayList<>();
            objects = new ArrayList<>();
            for (MetaObjectImpl testObject : this.metaObjectsByName.values()) {

                List<String> test = this.superNames.get(testObject.getName());
                // This never finds a null list, because initializeSuperNames stored a list for
                // every entity in the same map.
                if (test.contains(metaObject.getName())) {
                    names.add(testObject.getName());
                    objects.add(testObject);
                }
            }
            subNames.put(metaObject.getName(), names);
            metaObject.setSubObjects(objects);
        }

    }

    /**
     * For each entity, walks its own model entity and then each ancestor's model entity through
     * the generalization names. Every rule found along the chain is attached to this meta object,
     * and the walk stops when a lookup returns null.
     */
    private void initializeDataValidation() {
        for (Map.Entry<String, MetaObjectImpl> entry : this.metaObjectsByName.entrySet()) {

            ModelEntity startingEntity = componentModelStore.getModelEntities().get(entry.getKey());
            MetaObjectImpl metaObject = entry.getValue();

            ModelEntity currentEntity = startingEntity;
            while (currentEntity != null) {

                for (ModelValidationRule rule : currentEntity.getValidationRules()) {
                    ValidationRule validationRule = null;
                    // Each rule-info class maps to its own ValidationRule subclass. A rule info of
                    // any other class falls back to a plain ValidationRule with only the common
                    // fields set.
                    if (rule.getRuleInfo() instanceof ModelEqualsToRuleInfo) {
                        ModelEqualsToRuleInfo original = (ModelEqualsToRuleInfo) rule.getRuleInfo();
                        EqualsToValidationRule derived = new EqualsToValidationRule();
                        validationRule = derived;
                        derived.setValue(original.getEqualsToAttribute());
                        derived.setCompareWith(original.getValue());
                        derived.setNegated(original.getUseValue());
                    } else if (rule.getRuleInfo() instanceof ModelMaxLengthRuleInfo) {
                        ModelMaxLengthRuleInfo original = (ModelMaxLengthRuleInfo) rule.getRuleInfo();
                        LengthValidationRule derived = new LengthValidationRule();
                        validationRule = derived;
                        derived.setLength(original.getMaxLength());
                    } else if (rule.getRuleInfo() instanceof ModelRangeRuleInfo) {
                        ModelRangeRuleInfo original = (ModelRangeRuleInfo) rule.getRuleInfo();
                        RangeValidationRule derived = new RangeValidationRule();
                        validationRule = derived;
                        derived.setMinimumAttribute(original.getMaxValue());
                        derived.setMinimum(original.getMinValue());
                        derived.setMinimumInclusive(original.getUseMaxValue());
                        derived.setMaximumInclusive(original.getUseMinValue());
                        derived.setRangeType(original.getTypeOfRange());
                        derived.setMaximumAttribute(original.getMinAttribute());
                        derived.setMaximum(original.getMaxAttribute());
                    } else if (rule.getRuleInfo() instanceof ModelRegExRuleInfo) {
                        ModelRegExRuleInfo original = (ModelRegExRuleInfo) rule.getRuleInfo();
                        RegExValidationRule derived = new RegExValidationRule();
                        validationRule = derived;
                        derived.setPattern(original.getRegexExpression());
                    } else if (rule.getRuleInfo() instanceof ModelRequiredRuleInfo) {
                        validationRule = new RequiredValidationRule();
                    } else if (rule.getRuleInfo() instanceof ModelUniqueRuleInfo) {
                        validationRule = new UniqueValidationRule();
                    } else {
                        validationRule = new ValidationRule();
                    }
                    // The attribute-name field receives the string form of the message's id, not
                    // the name of an attribute; the attribute itself is attached as the primitive
                    // two lines below.
                    validationRule.setAttributeName(String.valueOf(rule.getMessage().getId()));
                    validationRule.setEntity(metaObject);
                    // The rule's attribute is a qualified path, and only the text after the last
                    // dot is used. For example, "Mod.Entity.Name" becomes "Name", while a value
                    // without any dot becomes "" and finds no primitive.
                    validationRule.setPrimitive(metaObject.findMetaPrimitive(StringUtils.substringAfterLast(rule.getAttribute(), ".")));
                    metaObject.addDataValidation(validationRule);
                }
                // The next entity is looked up by the current entity's generalization name. A root
                // entity, or a name that is not in the store, gives null and ends the walk.
                currentEntity = componentModelStore.getModelEntities().get(currentEntity.getMaybeGeneralization().getGeneralization());
            }
        }
    }

    /**
     * The first phase gives each entity its access rules: the model's rules when the security
     * level is CHECKEVERYTHING, otherwise one access that allows everything. The second phase
     * links accesses whose XPath constraints parse to the same tree, so that they can refer to
     * each other by id.
     */
    private void initializeSecurity() {
        for (Map.Entry<String, MetaObjectImpl> entry : this.metaObjectsByName.entrySet()) {
            ModelEntity modelEntity = componentModelStore.getModelEntities().get(entry.getKey());
            MetaObjectImpl metaObject = entry.getValue();
            List<ModelAccessRule> accessRules = modelEntity.getAccessRules();
            if (security.getSecurityLevel() == ModelSecurityLevel.CHECKEVERYTHING) {
                addMetaobjectAccesses(metaObject, accessRules);
                // Subtypes of the user entity, other than System.User itself, get a copy of
                // System.User's first access rule with self permissions and their own
                // system-member rights. This requires System.User to have at least one access
                // rule, or get(0) throws.
                if (metaObject.isUser()) {
                    // Copy these access rights and apply them to other objects than User
                    if (!"System.User".equals(metaObject.getName())) {
                        ModelAccessRule accessRule = componentModelStore.getModelEntities()
                            .get("System.User").getAccessRules()
                            .get(0);
                        MetaObjectAccessImpl copyAccessRule = new MetaObjectAccessImpl(
                            accessRule.getId(), accessRule.getAllowCreate(), accessRule.getAllowDelete(),
                            accessRule.getXPathConstraint(), accessRule.getAllowedUserRoles());
                        addSystemRights(metaObject, copyAccessRule);
                        addUserSecurity(copyAccessRule, false);
                        metaObject.addObjectAccess(copyAccessRule);
                    }
                    // Add user manager access rights
                    addUserManagerAccessRights(metaObject);
                }
            } else {
                // Because inheritance has already run, the full access also grants read and write
                // on inherited primitives and parent-side associations.
                addFullObjectAccess(metaObject);
            }
        }

        // Link the accesses whose XPath constraints are identical
        for (MetaObjectImpl metaObject : this.metaObjectsByName.values()) {
            // Only do this for the lowest objects in the inheritance chain
            if (metaObject.getSubObjects().size() > 0) {
                continue;
            }

            //Collect all the access objects
            List<MetaObjectAccessImpl> accesses = new ArrayList<MetaObjectAccessImpl>(metaObject
                .getMetaObjectAccesses());
            // A leaf entity collects its own accesses and then each ancestor's, walking up through
            // resolveSuperObject until it returns null.
            MetaObjectImpl superObject = metaObject;
            while ((superObject = superObject.resolveSuperObject()) != null) {
                accesses.addAll(superObject.getMetaObjectAccesses());
            }

            //First filter the accesses on constraints.
            //We are only interested in these ones.
            accesses = filterOnConstraints(accesses);

            //Then check the ones that are the same.
            MxPathASTBuilder astBuilder = new MxPathASTBuilder();
            // Constraints are compared as parsed MxPath trees with equals, not as raw strings.
            // Each matching pair is linked both ways, so with three equal constraints every access
            // receives the ids of the other two. The inner loop parses again on every pass, so n
            // accesses cost about n²/2 parses.
            for (int i = 0; i < accesses.size(); i++) {
                MetaObjectAccessImpl access1 = accesses.get(i);
                final MxPathConstraint ast1 = astBuilder.buildMxPathConstraintAST(access1.getXpathConstraint());
                for (int j = i + 1; j < accesses.size(); j++) {
                    MetaObjectAccessImpl access2 = accesses.get(j);
                    if (!astBuilder.buildMxPathConstraintAST(access2.getXpathConstraint()).equals(ast1)) {
                        continue;
                    }
                    access1.addIdOfSameXPathConstraint(access2.getId());
                    access2.addIdOfSameXPathConstraint(access1.getId());
                }
            }
        }
    }

    /**
     * Filters the list of accesses on constraints and returns a list of only
     * <code>MetaObjectAccessImpl</code> objects that have a constraints assigned
     *
     * @param accesses - the accesses to filter the constraints on.
     * @return filtered accesses.
     */
    private List<MetaObjectAccessImpl> filterOnConstraints(List<MetaObjectAccessImpl> accesses) {
        // isNotBlank rejects null, empty and whitespace-only constraints, such as the "" used by
        // addFullObjectAccess. The order of the input list is kept.
        List<MetaObjectAccessImpl> filteredList = Lists.newArrayListWithCapacity(accesses.size());
        for (MetaObjectAccessImpl access : accesses) {
            if (StringUtils.isNotBlank(access.getXpathConstraint())) {
                filteredList.add(access);
            }
        }
        return filteredList;
    }

    /**
     * Adds access to meta objects, this does not take into account the meta object's super objects
     *
     */
    private void addMetaobjectAccesses(MetaObjectImpl metaObject, List<ModelAccessRule> accessRules) {
        // Each model rule becomes one access that carries the rule's id, its create and delete
        // flags, its XPath and its roles. For System.User the model's member accesses are ignored,
        // and the fixed self permissions are applied instead.
        for (ModelAccessRule accessRule : accessRules) {
            MetaObjectAccessImpl objectAccess = new MetaObjectAccessImpl(
                accessRule.getId(),
                accessRule.getAllowCreate(),
                accessRule.getAllowDelete(),
                accessRule.getXPathConstraint(),
                accessRule.getAllowedUserRoles());
            addSystemRights(metaObject, objectAccess);
            if (metaObject.getName().equals("System.User")) {
                addUserSecurity(objectAccess, false);
            } else {
                for (ModelMemberAccess memberAccess : accessRule.getMemberAccesses()) {
                    // An attribute entry is reduced to a bare attribute name by
                    // Paths.getAttributeName; an entry with an empty attribute falls back to the
                    // association name. READWRITE grants both read and write, and any other right
                    // adds nothing.
                    String name = !"".equals(memberAccess.getAttribute()) ? Paths.getAttributeName(memberAccess
                        .getAttribute()) : memberAccess.getAssociation();
                    if (memberAccess.getAccessRights() == ModelMemberAccessRights.READONLY) {
                        objectAccess.addReadAccessMember(name);
                    } else if (memberAccess.getAccessRights() == ModelMemberAccessRights.READWRITE) {
                        objectAccess.addReadAccessMember(name);
                        objectAccess.addWriteAccessMember(name);
                    }
                }
            }
            metaObject.addObjectAccess(objectAccess);
        }
    }

    private void addFullObjectAccess(MetaObjectImpl metaObject) {
        // Create and delete are allowed, there is no XPath, and every project user role is
        // included. A random id is drawn each time, and the empty constraint keeps this access out
        // of the linking phase.
        MetaObjectAccessImpl objectAccess = new MetaObjectAccessImpl(UUID.randomUUID(), true, true, "",
            Lists.newArrayList(modelProjectStore.getUserRoles().keySet()));
        addSystemRights(metaObject, objectAccess);
        for (MetaPrimitiveImpl metaPrimitive : metaObject.getMetaPrimitives()) {
            objectAccess.addReadAccessMember(metaPrimitive.getName());
            objectAccess.addWriteAccessMember(metaPrimitive.getName());
        }

        // Only parent-side associations, including BOTH-owned ones registered on the child, get
        // member rights here. Associations on the child side are not listed.
        for (MetaAssociation association : metaObject.getMetaAssociationsParent()) {
            objectAccess.addReadAccessMember(association.getName());
            objectAccess.addWriteAccessMember(association.getName());
        }
        metaObject.addObjectAccess(objectAccess);
    }

    /**
     * The generated system members are only ever made readable here; no write access is added for
     * them.
     */
    private void addSystemRights(MetaObjectImpl metaObject, MetaObjectAccessImpl objectAccess) {
        if (metaObject.hasOwnerAttr()) {
            objectAccess.addReadAccessMember("System.owner");
        }
        if (metaObject.hasChangedByAttr()) {
            objectAccess.addReadAccessMember("System.changedBy");
        }
        if (metaObject.hasCreatedDateAttr()) {
            objectAccess.addReadAccessMember("createdDate");
        }
        if (metaObject.hasChangedDateAttr()) {
            objectAccess.addReadAccessMember("changedDate");
        }
    }

    private void addUserManagerAccessRights(final MetaObjectImpl metaObject) {
        // Each role goes into exactly one list, chosen by its manage-users-without-roles flag. A
        // list that stays empty produces no access.
        Map<String, ModelUserRole> userRoles = modelProjectStore.getUserRoles();
        List<String> allowedUserRoles = Lists.newArrayList();
        List<String> allowedUserRolesWithoutSecurity = Lists.newArrayList();
        for (ModelUserRole modelUserRole : userRoles.values()) {
            String allowedRole = modelUserRole.getName();
            if (modelUserRole.getManageUsersWithoutRoles()) {
                allowedUserRolesWithoutSecurity.add(allowedRole);
            } else {
                allowedUserRoles.add(allowedRole);
            }
        }

        // Both manager accesses deny create and delete, and grant the user-manager member
        // permissions instead of the self permissions.
        if (allowedUserRoles.size() > 0) {
            // Manager access to users that have at least one role and only grantable roles
            MetaObjectAccessImpl objectAccess1 = new MetaObjectAccessImpl(
                UUID.randomUUID(),
                false,
                false,
                "[System.UserRoles/System.UserRole/System.grantableRoles[reversed()]/System.UserRole/System.UserRoles = '[%CurrentUser%]' and not(System.UserRoles/System.UserRole[not(System.grantableRoles[reversed()]/System.UserRole/System.UserRoles = '[%CurrentUser%]')])]",
                allowedUserRoles);
            addUserSecurity(objectAccess1, true);
            metaObject.addObjectAccess(objectAccess1);
        }

        if (allowedUserRolesWithoutSecurity.size() > 0) {
            // Manager access to users that have only grantable roles, or no roles at all
            MetaObjectAccessImpl objectAccess2 = new MetaObjectAccessImpl(
                UUID.randomUUID(),
                false,
                false,
                "[not(System.UserRoles/System.UserRole[not(System.grantableRoles[reversed()]/System.UserRole/System.UserRoles = '[%CurrentUser%]')])]",
                allowedUserRolesWithoutSecurity);
            addUserSecurity(objectAccess2, true);
            metaObject.addObjectAccess(objectAccess2);
        }
    }

    /**
     * The manager flag chooses between the manager lists and the self lists in UserPermissions,
     * for reads and writes alike.
     */
    private void addUserSecurity(MetaObjectAccessImpl objectAccess, boolean manager) {
        for (String readAccess : manager ? UserPermissions.userManagerReadAccess : UserPermissions.selfReadAccess) {
            objectAccess.addReadAccessMember(readAccess);
        }
        for (String writeAccess : manager ? UserPermissions.userManagerWriteAccess : UserPermissions.selfWriteAccess) {
            objectAccess.addWriteAccessMember(writeAccess);
        }
    }

    private void initializeObjectInstances() {

        // Keyed by the entity's qualified name, with one prototype per entity. getInstance and
        // getAllDravivoObjects only clone these prototypes.
        this.dravivoObjectsByName = new HashMap<>(this.metaObjectsByName.size());

        // System entities first, then all other entities
        for (MetaObjectImpl object : this.systemMetaObjectsByName.values()) {
            String typeName = object.getName();
            DravivoObject instance = createInstance(object);
            this.dravivoObjectsByName.put(typeName, instance);
        }
        // System entities are skipped here because the first loop already built their prototypes,
        // so each entity gets exactly one prototype.
        for (MetaObjectImpl object : this.metaObjectsByName.values()) {
            if (object.getModuleName().equals("System")) {
                continue;
            }
            String typeName = object.getName();
            DravivoObject instance = createInstance(object);
            this.dravivoObjectsByName.put(typeName, instance);
        }
    }

    /**
     * A sudo context skips the create check. Otherwise the user's name is logged and the call
     * throws. getMetaObject has already rejected an empty or unknown type name before the
     * prototype lookup.
     */
    @Override
    public DravivoObject getInstance(IContext context, String typeName) throws CoreException {

        MetaObjectImpl metaObject = getMetaObject(typeName);

        if (!context.isSudo() && !metaObject.hasCreateAccess(context)) {
            String message = new StringBuilder("User '").append(context.getSession().getUser().getName())
                .append("' attempted to create an object of type '")
                .append(metaObject.getName()).append("', but does not have the required permissions").toString();
            component.core().getLogger("Core").warn(message);
            throw new SecurityRuntimeException(message);
        }

        DravivoObject source = this.dravivoObjectsByName.get(typeName);
        DravivoObject instance;
        try {
            instance = (DravivoObject) source.clone();
            // Member security is initialized only for a non-system session. Cloning and security
            // setup both happen before the state is set to INSTANTIATED.
            if (!context.getSession().isSystemSession()) {
                instance.initializeSecurity(context);
            }
        } catch (CloneNotSupportedException e) {
            throw new CoreException("Cloning DravivoObject of type '" + typeName + "' failed", e);
        }
        instance.setState(IDravivoObject.ObjectState.INSTANTIATED);
        return instance;
    }


    /**
     * Set everything that is needed so the object can be flushed immediately. This means autoNumbers, tokens and
     * timezone.
     *
     * @param dravivoObject
     * @param context
     * @return The given dravivoObject
     */
    @Override
    public DravivoObject setAutoNumbersTokensAndTimeZone(DravivoObject dravivoObject, IContext context) {

        // Prepares a new object for an immediate flush. Each stored primitive can receive a fresh
        // auto-number and, separately, a resolved token default. A System.User object also gets
        // the default time zone. Every write goes through the sudo context, so member rights do
        // not block it.
        if (dravivoObject == null) {
            throw new IllegalArgumentException("Object should not be null");
        }
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }

        final String objectType = dravivoObject.getType();

        final MetaObjectImpl metaObject = metaObjectsByName.get(objectType);

        // Virtual primitives are skipped because they are never stored. The token check below
        // needs a non-null default, which every stored model primitive and generated primitive
        // has.
        for (MetaPrimitiveImpl primitive : metaObject.getMetaPrimitives()) {
            if (primitive.isVirtual()) {
                continue;
            }
            if (primitive.getType().equals(IMetaPrimitive.PrimitiveType.AutoNumber)) {
                try {
                    IGetRequest request = component.connectionBus().createAutoNumberNextValueGetRequest(primitive);
                    // The next value is read from column 0 of the first row of the first result
                    // table. A null value leaves the member as it is, and any failure, including
                    // the casts, is wrapped in a CoreRuntimeException.
                    IDataTable table = component.connectionBus().doRequest(context.getSudoContext(), request).getTables().get(0);

                    Number number = (Number) table.getRows().get(0).getValue(null, 0);
                    if (number != null) {
                        ((DravivoObjectMember) dravivoObject.getMember(context.getSudoContext(), primitive.getName())).setInitialValue(number.longValue());
                    }
                } catch (Exception e) {
                    throw new CoreRuntimeException("Failed to retrieve autonumber value for object '" + objectType + "'", e);
                }
            }

            final String defaultValue = primitive.getDefaultValue();
            // Only a default that both starts with "[%" and ends with "%]" counts as a token.
            // createPrimitive skipped such defaults, so this is where they are resolved, and a
            // Calendar result is stored as its Date.
            if (defaultValue.startsWith("[%") && defaultValue.endsWith("%]")) {
                Object token = Tokens.resolveTokens(component, context, defaultValue);
                if (token instanceof Calendar) {
                    token = ((Calendar) token).getTime();
                }
                ((DravivoObjectMember) dravivoObject.getMember(context.getSudoContext(), primitive.getName())).setValue(context.getSudoContext(), token, false);
            }
        }

        // getMostSpecificObject decides the check, and the time zone member is written only when
        // TimeZoneUtil returns a default time zone object.
        if (metaObject.getMostSpecificObject().getName().equals("System.User")) {
            IDravivoObject timeZoneIdentifier = TimeZoneUtil.getDefaultTimeZoneObject(context, component);
            if (timeZoneIdentifier != null) {
                ((DravivoObjectMember) dravivoObject.getMember(context.getSudoContext(), "System.User_TimeZone")).setValue(context
                    .getSudoContext(), (Object) timeZoneIdentifier.getId(), false);
            }
        }
        return dravivoObject;
    }

    /**
     * The prototype is chosen by the row's specific table name, meaning the most specific entity.
     * Member values are filled through the sudo context. Only a non-sudo context also gets delete
     * rights and per-member rights from the row.
     */
    @Override
    public DravivoObject getInstance(IContext context, IDataRow dataRow) throws CoreException {

        final IContext theSudoContext = context.getSudoContext();

        if (dataRow == null) {
            throw new IllegalArgumentException("Data row should not be null");
        }

        // The object is cloned before the row's values are applied, so the shared prototype itself
        // is never filled.
        final DravivoObject source = this.dravivoObjectsByName.get(dataRow.getSpecificTableName());
        DravivoObject dravivoObject;
        try {
            dravivoObject = (DravivoObject) source.clone();
        } catch (CloneNotSupportedException e) {
            throw new CoreException("Cloning DravivoObject of type '" + dataRow.getSpecificTableName() + "' failed", e);
        }

        if (!context.isSudo()) {
            setObjectAccess(dravivoObject, dataRow.getMetaObjectAccessList());
        }

        dravivoObject.setId((IDravivoIdentifier) dataRow.getPrimaryKeyValue());

        // Virtual members are skipped because they have no column to read; their rights are still
        // set by the loop below.
        for (final DravivoObjectMember<?> member : dravivoObject.getMembers(theSudoContext).values()) {
            if (!member.isVirtual()) {
                setMemberValue(theSudoContext, dravivoObject, dataRow, member);
            }
        }

        // Rights are applied after the values, in non-override mode, so virtual members and
        // members without a column take their rights from the row's access list.
        if (!context.isSudo()) {
            for (final DravivoObjectMember<?> member : dravivoObject.getMembers(theSudoContext).values()) {
                initializeSecurity(context, dataRow, member, false);
            }
        }
        return dravivoObject;
    }

    /**
     * Fills an existing object from another row. Unlike the row overload of getInstance, it leaves
     * delete rights unchanged and applies member rights in override mode, so members without a
     * column keep their current rights.
     */
    @Override
    public void addToInstance(IContext context, DravivoObject dravivoObject, IDataRow dataRow) throws CoreException {

        if (dataRow == null) {
            throw new IllegalArgumentException("Data row should not be null");
        }
        if (dravivoObject == null) {
            throw new IllegalArgumentException("Target object should not be null");
        }

        final IContext theSudoContext = context.getSudoContext();

        for (final DravivoObjectMember<?> member : dravivoObject.getMembers(theSudoContext).values()) {
            if (!member.isVirtual()) {
                setMemberValue(theSudoContext, dravivoObject, dataRow, member);
            }
        }

        if (!context.isSudo()) {
            for (final DravivoObjectMember<?> member : dravivoObject.getMembers(theSudoContext).values()) {
                initializeSecurity(context, dataRow, member, true);
            }
        }

    }

    /**
     * Set the objectaccess on the dravivoObject.
     *
     * @param context
     * @param object
     */
    @Override
    public void retrieveAndSetObjectAccess(IContext context, DravivoObject object) {
        // If the context sees no XPath-constrained access for this entity, the rights come from
        // its static accesses. Otherwise only the rights of this object id are fetched from the
        // database.
        Collection<IMetaObjectAccess> rights = null;
        if (object.getMetaObject().getMetaObjectAccessesWithXPath(context).size() == 0) {
            rights = object.getMetaObject().getMetaObjectAccessesWithoutXPath(context);
        } else {
            //Retrieve the rights of the object from the database
            IIdentifierGetRequest getRequest = component.connectionBus().createIdentifierGetRequest();
            getRequest.addIdentifier(object.getId());
            getRequest.setRetrieveOnlyRights(true);
            try {
                // Only the first table and row are read; any failure becomes a
                // DravivoRuntimeException.
                IDataTable table = component.connectionBus().doRequest(context, getRequest).getTables().get(0);
                rights = table.getRows().get(0).getMetaObjectAccessList();
            } catch (Throwable e) {
                throw new DravivoRuntimeException("Object access cannot be retrieved.", e);
            }
        }
        //Set object access
        this.setObjectAccess(object, rights);
        //Apply on members
        for (final DravivoObjectMember<?> member : object.getMembers(context.getSudoContext()).values()) {
            this.setMemberAccess(context, member, rights);
        }
    }

    /**
     * The member's name is looked up first plainly and then prefixed with the table name. For
     * example, "Name" becomes "Mod.Entity.Name" when the plain column is absent.
     */
    private void initializeSecurity(IContext context, IDataRow dataRow, DravivoObjectMember<?> objectMember, boolean overrideRights) {

        // Fall back to the column name prefixed with the table name
        String name = objectMember.getName();
        if (!dataRow.getSchema().hasColumn(name)) {
            name = dataRow.getSpecificTableName() + "." + name;
        }

        // A virtual member, or one without a column, takes its rights from the row's access list,
        // but only outside override mode. A member with a column takes the row's per-column flags,
        // unless the session is a system session, in which case nothing is set.
        if (objectMember.isVirtual() || !dataRow.getSchema().hasColumn(name)) {
            if (!overrideRights) {
                setMemberAccess(context, objectMember, dataRow.getMetaObjectAccessList());
            }
        } else if (!context.getSession().isSystemSession()) {
            if (overrideRights) {
                objectMember.overrideReadAccess(context, dataRow.hasReadAccess(dataRow.getColumnIndex(name)));
                objectMember.overrideWriteAccess(context, dataRow.hasWriteAccess(dataRow.getColumnIndex(name)));
            } else {
                objectMember.setReadAccess(context, dataRow.hasReadAccess(dataRow.getColumnIndex(name)));
                objectMember.setWriteAccess(context, dataRow.hasWriteAccess(dataRow.getColumnIndex(name)));
            }
        }

    }

    /**
     * Sets access on the object, based on the given constraint groups. When the list is null, delete rights
     * depend only on the project's security level.
     *
     * @param dravivoObject
     * @param metaAccesses
     */
    private void setObjectAccess(DravivoObject dravivoObject, Collection<IMetaObjectAccess> metaAccesses) {

        // Delete is allowed when any access allows it. A non-null but empty collection therefore
        // denies delete.
        if (metaAccesses != null) {
            dravivoObject.setDeleteRights(this.providesDeleteAccess(metaAccesses));
        } else {
            dravivoObject.setDeleteRights(security.getSecurityLevel() != ModelSecurityLevel.CHECKEVERYTHING);
        }

    }

    /**
     * Rights are a union: a member is readable or writable if any access grants it, and a null or
     * empty collection denies both.
     */
    private void setMemberAccess(IContext context, DravivoObjectMember<?> objectMember, Collection<IMetaObjectAccess> constraintGroups) {
        objectMember.setReadAccess(context, this.providesReadAccess(objectMember.getName(), constraintGroups));
        objectMember.setWriteAccess(context, this.providesWriteAccess(objectMember.getName(), constraintGroups));
    }

    /**
     * @param memberName
     * @param accesses
     * @return Whether the given member name provides read access in the given metaobjectsaccess.
     */
    private boolean providesReadAccess(String memberName, Collection<IMetaObjectAccess> accesses) {
        // A null collection is treated the same as an empty one, and gives false.
        if (accesses != null) {
            for (IMetaObjectAccess access : accesses) {
                if (access.providesReadAccess(memberName)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * @param memberName
     * @param accesses
     * @return Whether the given member name provides Write access in the given metaobjectsaccess.
     */
    private boolean providesWriteAccess(String memberName, Collection<IMetaObjectAccess> accesses) {
        // Same union rule as providesReadAccess, applied to write access.
        if (accesses != null) {
            for (IMetaObjectAccess access : accesses) {
                if (access.providesWriteAccess(memberName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param accesses
     * @return Whether any of the given constraints provide access for delete.
     */
    private boolean providesDeleteAccess(Collection<IMetaObjectAccess> accesses) {
        // A null collection gives false here. setObjectAccess checks for null first and uses the
        // security level in that case.
        if (accesses != null) {
            for (IMetaObjectAccess access : accesses) {
                if (access.isAllowDelete()) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Copies one column of the row into the member. If neither the plain name nor the
     * table-prefixed name is a column, the member and its value state are left untouched.
     */
    private void setMemberValue(IContext context, final DravivoObject dravivoObject, final IDataRow dataRow, final DravivoObjectMember<?> objectMember)
        throws CoreException {
        Object value = null;

        String memberName = objectMember.getName();
        if (!dataRow.getSchema().hasColumn(memberName)) { // if not found, bind to prefixed name
            memberName = dataRow.getSpecificTableName() + "." + memberName;
        }

        if (dataRow.getSchema().hasColumn(memberName)) {
            value = dataRow.getValue(context, dataRow.getColumnIndex(memberName));

            DravivoObjectMember memberToSet = objectMember;

            // A nested table holds the rows of associated objects. Each row becomes a full object
            // through getInstance with the sudo context, so nested objects skip access setup, and
            // its identifier is linked to that object.
            if (value instanceof IDataTable) {
                IDataTable dataTable = (IDataTable) value;

                if (objectMember instanceof DravivoObjectReference) {

                    // Only the first row is used for a single reference, and extra rows are logged
                    // as an error. An empty table sets nothing and resets value to null, which
                    // marks the member NOT_SET below.
                    if (dataTable.getRows().size() > 0) {
                        IDravivoObject mxObject = getInstance(context, dataTable.getRows().get(0));

                        IDravivoIdentifier identifier = mxObject.getId();
                        identifier.setObject(mxObject);

                        memberToSet.setInitialValue(identifier);

                        if (dataTable.getRows().size() != 1) {
                            component.core().getLogger("SchemeManager").error("Only 1 DravivoObject can be stored in a DravivoObjectReference, objecttype: '" + dravivoObject.getType() + "' membername: '" + objectMember.getName() + "'");
                        }
                    } else {
                        value = null;
                    }
                } else if (objectMember instanceof DravivoObjectReferenceSet) {
                    // An empty table gives an empty list. The table value itself is not null, so
                    // the member ends up marked SET.
                    List<IDravivoIdentifier> refs = new ArrayList<>();

                    for (IDataRow rowIterator : dataTable.getRows()) {

                        IDravivoObject mxObject = getInstance(context, rowIterator);

                        IDravivoIdentifier identifier = mxObject.getId();
                        identifier.setObject(mxObject);

                        refs.add(identifier);
                    }
                    memberToSet.setInitialValue(refs);

                } else {
                    // A nested table can only fill a reference or a reference set; a primitive
                    // member with a table value throws.
                    throw new CoreException("Cannot set DataTable values for a primitive member ('" + objectMember.getName() +
                        "' of object type '" + dravivoObject.getType() + "')");
                }
            } else {
                if (objectMember instanceof DravivoObjectReference) {

                    // A list value for a single reference uses its first element. An empty list
                    // sets nothing, but because value is the non-null list, the member is still
                    // marked SET.
                    if (value instanceof List) {
                        List list = (List) value;
                        if (list.size() > 0) {
                            memberToSet.setInitialValue(list.get(0));
                        }
                    } else {
                        memberToSet.setInitialValue(value);
                    }
                } else if (objectMember instanceof DravivoHashString) {
                    ((DravivoHashString) objectMember).setInitialHash((String) value);
                } else {
                    memberToSet.setInitialValue(value);
                }
            }

            // An empty string counts as no value, so a string column holding "" leaves a stored
            // member NOT_SET even after "" was assigned as its initial value.
            if (value == null || "".equals(value)) {
                if (objectMember.isVirtual()) {
                    objectMember.setMemberValueState(IDravivoObjectMember.MemberValueState.SET);
                } else {
                    objectMember.setMemberValueState(IDravivoObjectMember.MemberValueState.NOT_SET);
                }
            } else {
                objectMember.setMemberValueState(IDravivoObjectMember.MemberValueState.SET);
            }
        }
    }

    /**
     * Initializes an instance for a given metaobject. This instance will serve as a basic object, which will be duplicated for future instantiations.
     */
    private DravivoObject createInstance(final MetaObjectImpl metaObject) {

        if (metaObject == null) {
            throw new IllegalArgumentException("Meta object should not be null");
        }

        // The map is filled by createMembers after the object exists, because each member needs
        // that object as its parent.
        final Map<String, DravivoObjectMember<?>> properties = new HashMap<>();

        final DravivoObject dravivoObject = new DravivoObjectImpl(metaObject, properties);
        createMembers(metaObject, dravivoObject, properties);

        // The four system-member flags are copied from the meta object and read the same values
        // that initializeDefaultAttributes and addSystemRights checked.
        dravivoObject.setHasOwnerAttribute(metaObject.hasOwnerAttr());
        dravivoObject.setHasChangedByAttribute(metaObject.hasChangedByAttr());
        dravivoObject.setHasChangedDateAttribute(metaObject.hasChangedDateAttr());
        dravivoObject.setHasCreatedDateAttribute(metaObject.hasCreatedDateAttr());

        return dravivoObject;
    }

    /**
     * Creates the members for an {@link DravivoObject} from the primitives and associations of its meta object.
     *
     * @param metaObject  Contains meta information needed to create the member objects, and for reference to associations.
     * @param dravivoObject Indicates the {@link DravivoObject} in which the available members are defined.
     * @param properties  The map of properties by name that are added in this method.
     */
    private void createMembers(MetaObjectImpl metaObject, DravivoObject dravivoObject, Map<String, DravivoObjectMember<?>> properties) {

        // Primitives are added first, then parent-side associations, then child-side associations.
        // On a name clash, the later entry replaces the earlier one in the map.
        for (final IMetaPrimitive metaPrimitive : metaObject.getMetaPrimitives())
        {
            properties.put(metaPrimitive.getName(), createPrimitive((MetaPrimitiveImpl) metaPrimitive, dravivoObject));
        }

        Iterable<MetaAssociation> parentAssociations = metaObject.getMetaAssociationsParent();
        if (parentAssociations != null) {
            for (MetaAssociation association : parentAssociations) {
                properties.put(association.getName(), createAssociationParentChild(association, dravivoObject));
            }
        }

        Iterable<MetaAssociation> childAssociations = metaObject.getMetaAssociationsChild();
        if (childAssociations != null) {
            for (MetaAssociation association : childAssociations) {
                final DravivoObjectMember<?> member = createAssociationChildParent(association, dravivoObject);
                // For a DEFAULT-owned association the child side gets no member, so only its
                // parent entity holds a reference to it.
                if (member != null) {
                    properties.put(association.getName(), member);
                }
            }
        }
    }

    private DravivoObjectMember<?> createAssociationParentChild(final MetaAssociation association, final DravivoObject dravivoObject) {

        if (association == null) {
            throw new IllegalArgumentException("Association should not be null");
        }
        if (association.getType() == null) {
            throw new IllegalArgumentException("Association type should not be null");
        }

        DravivoObjectMember<?> member = null;

        // The member points at the child entity. The flag passed to a single reference is true
        // only for BOTH ownership, and a reference set also receives the component and the
        // association itself.
        switch (association.getType()) {
            case REFERENCE:
                member = new DravivoObjectReference(
                    association.getName(), association.getChildEntity().getName(), association.getOwner() == IMetaAssociation.AssociationOwner.BOTH);
                break;
            case REFERENCESET:
                member = new DravivoObjectReferenceSet(component, association, association.getChildEntity().getName());
                break;
            default:
                throw new CoreRuntimeException("Unknown association type '" + association.getType() + "' for association '" + association.getName() + "'");
        }

        member.setParentObject(dravivoObject);

        return member;
    }


    private DravivoObjectMember<?> createAssociationChildParent(final MetaAssociation association, final DravivoObject dravivoObject) {

        if (association == null) {
            throw new IllegalArgumentException("Association should not be null");
        }
        if (association.getType() == null) {
            throw new IllegalArgumentException("Association type should not be null");
        }

        DravivoObjectMember<?> member = null;
        // Mirrors createAssociationParentChild but points at the parent entity, and creates a
        // member only for BOTH ownership. DEFAULT returns null, and any other owner type throws.
        switch (association.getOwner()) {
            case DEFAULT:
                //NOP
                break;
            case BOTH:
                switch (association.getType()) {
                    case REFERENCE:
                        member = new DravivoObjectReference(association.getName(),
                            association.getParentEntity().getName(), association.getOwner() == IMetaAssociation
                            .AssociationOwner.BOTH);
                        break;
                    case REFERENCESET:
                        member = new DravivoObjectReferenceSet(component, association, association.getParentEntity().getName());
                        break;
                    default:
                        throw new CoreRuntimeException("Unknown association type '" + association.getType() + "' for association '" + association.getName() + "'");
                }
                break;
            default:
                throw new CoreRuntimeException("Unknown owner type '" + association.getOwner() + "' for association '" + association.getName() + "'");
        }

        if (member != null) {
            member.setParentObject(dravivoObject);
        }

        return member;
    }

    private DravivoObjectMember<?> createPrimitive(final MetaPrimitiveImpl primitive, final DravivoObject dravivoObject) {

        DravivoObjectMember<?> member = null;

        final IMetaPrimitive.PrimitiveType type = primitive.getType();
        // Each primitive type has its own member class. A virtual member gets the virtual action
        // name, and only DateTime, Enum and String pass extra data: the localize flag, the
        // enumeration and the length.
        switch (type) {
            case AutoNumber: {
                DravivoAutoNumber impl = new DravivoAutoNumber(primitive.getName());
                if (primitive.isVirtual()) {
                    impl.setVirtualCaller(primitive.getVirtualActionName());
                }

                member = impl;
                break;
            }
            case Binary: {
                DravivoBinary impl = new DravivoBinary(primitive.getName());
                if (primitive.isVirtual()) {
                    impl.setVirtualCaller((primitive.getVirtualActionName()));
                }

                member = impl;
                break;
            }
            case Boolean: {
                DravivoBoolean impl = new DravivoBoolean(primitive.getName());
                if (primitive.isVirtual()) {
                    impl.setVirtualCaller(primitive.getVirtualActionName());
                }
                member = impl;
                break;
            }
            case Currency: {
                DravivoCurrency impl = new DravivoCurrency(primitive.getName());
                if (primitive.isVirtual()) {
                    impl.setVirtualCaller(primitive.getVirtualActionName());
                }
                member = impl;
                break;
            }
            case DateTime: {
                DravivoDateTime impl = new DravivoDateTime(primitive.getName(), primitive.shouldLocalizeDate());
                if (primitive.isVirtual()) {
                    impl.setVirtualCaller(primitive.getVirtualActionName());
                }
                member = impl;
                break;
            }
            case Enum: {
                DravivoEnum impl = new DravivoEnum(primitive.getName(), primitive.getEnumeration());
                if (primitive.isVirtual()) {
                    impl.setVirtualCaller((primitive.getVirtualActionName()));
                }
                member = impl;
                break;
            }
            case Float: {
                DravivoFloat impl = new DravivoFloat(primitive.getName());
                if (primitive.isVirtual()) {
                    impl.setVirtualCaller(primitive.getVirtualActionName());
                }
                member = impl;
                break;
            }
            case Integer: {
                DravivoInteger impl = new DravivoInteger(primitive.getName());
                if (primitive.isVirtual()) {
                    impl.setVirtualCaller(primitive.getVirtualActionName());
                }
                member = impl;
                break;
            }
            case Long: {
                DravivoLong impl = new DravivoLong(primitive.getName());
                if (primitive.isVirtual()) {
                    impl.setVirtualCaller(primitive.getVirtualActionName());
                }
                member = impl;
                break;
            }
            case String: {
                DravivoString impl = new DravivoString(primitive.getName(), primitive.getLength());
                if (primitive.isVirtual()) {
                    impl.setVirtualCaller(primitive.getVirtualActionName());
                }
                member = impl;
                break;
            }
            case HashString: {
                DravivoHashString impl = new DravivoHashString(primitive.getName());
                if (primitive.isVirtual()) {
                    impl.setVirtualCaller(primitive.getVirtualActionName());
                }
                member = impl;
                break;
            }
            default: {
                throw new CoreRuntimeException("Unknown primitive type: '" + primitive.getType() + "'");
            }
        }

        member.setVirtual(primitive.isVirtual());
        member.setParentObject(dravivoObject);

        String defaultValue = primitive.getDefaultValue();
        // Defaults that are virtual or contain "[%" are skipped here, and
        // setAutoNumbersTokensAndTimeZone resolves the tokens once a context exists.
        if (primitive.isVirtual() || defaultValue.contains("[%")) {
            //nothing to do
        } else if (type == IMetaPrimitive.PrimitiveType.DateTime && !"".equals(defaultValue)) {

            DateFormat dateFormat = null;
            // The default's length picks the pattern: 19 characters includes seconds, 16 includes
            // minutes, and 10 is a date only. Any other length sets no initial value, and the text
            // is parsed as UTC.
            if (defaultValue.length() == 19) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            } else if (defaultValue.length() == 16) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            } else if (defaultValue.length() == 10) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            }
            try {
                if (dateFormat != null) {
                    dateFormat.setTimeZone(TimeZoneUtil.getUTCTimeZone());
                    Date date = dateFormat.parse(defaultValue);
                    ((DravivoDateTime) member).setInitialValue(date);
                }
            } catch (ParseException e) {
                throw new CoreRuntimeException("Failed to parse date default value '" + defaultValue + "'", e);
            }
        } else if (IMetaPrimitive.PrimitiveType.String.equals(type) && "".equals(defaultValue)) {
            member.setInitialValue(null);
        } else if (IMetaPrimitive.PrimitiveType.Binary.equals(type)) {
            //nothing to do
        } else if (IMetaPrimitive.PrimitiveType.HashString.equals(type) && !"".equals(defaultValue)) {
            ((DravivoHashString) member).setInitialValue(defaultValue);
        } else if (IMetaPrimitive.PrimitiveType.HashString.equals(type)) {
            //do nothing
        } else {
            // Every remaining case reaches here, including empty defaults for numbers, booleans,
            // enums, dates and auto-numbers, and the member class decides how to parse the text.
            member.parseInitialValueFromString(defaultValue);
        }

        return member;
    }

    /**
     * A type counts as its own subclass. With C extends B extends A, isSubClassOf("A", "C") is
     * true, isSubClassOf("C", "A") is false, and an unregistered className gives false instead of
     * throwing.
     */
    @Override
    public boolean isSubClassOf(String superName, String className) {

        if (superName == null) {
            throw new IllegalArgumentException("Superclass should not be null");
        }
        if (className == null) {
            throw new IllegalArgumentException("Class to check whether it is a subclass of '" + superName + "' should not be null");
        }

        boolean isDirectSubClass = false;
        if (className.equals(superName)) {
            isDirectSubClass = true;
        } else {
            List<String> entityNames = this.superNames.get(className);
            if (entityNames != null && entityNames.contains(superName)) {
                isDirectSubClass = true;
            }
        }
        return isDirectSubClass;
    }


    /**
     * The id is first turned into a name, which throws for an id that registerEntityIdentifiers
     * did not register.
     */
    @Override
    public boolean isSubClassOf(String superName, Short entityId) {

        return isSubClassOf(superName, this.getObjectType(entityId));
    }


    @Override
    public String getObjectType(Short entityId) {

        // Zero is rejected before the lookup. Any other unregistered id throws a
        // CoreRuntimeException below.
        if (entityId == 0) {
            throw new IllegalArgumentException("Entity id should be not zero");
        }

        MetaObjectImpl object = this.metaObjectsByEntityId.get(entityId);
        if (object == null) {
            throw new CoreRuntimeException("The provided entity id '" + entityId + "' has no corresponding meta object name");
        }

        return object.getName();
    }

    /**
     * Returns the list stored in the map itself, nearest ancestor first. An unknown name throws
     * the checked CoreException, whereas getSubNames throws a runtime exception.
     */
    @Override
    public List<String> getSuperNames(String metaObjectName) throws CoreException {

        if (metaObjectName == null) {
            throw new IllegalArgumentException("Meta object name should not be null");
        }

        List<String> superNames = this.superNames.get(metaObjectName);
        if (superNames == null) {
            throw new CoreException("The given meta object name is not valid, no object is registered with the type '" + metaObjectName + "'");
        }

        return superNames;

    }

    @Override
    public List<String> getSubNames(String metaObjectName) {

        if (metaObjectName == null) {
            throw new IllegalArgumentException("Meta object name should not be null");
        }

        List<String> subNames = this.subNames.get(metaObjectName);
        if (subNames == null) {
            throw new CoreRuntimeException("The given meta object name is not valid, no object is registered with the type '" + metaObjectName + "'");
        }

        return subNames;
    }


    /**
     * Rejects null or empty names with IllegalArgumentException, and unknown names with
     * CoreRuntimeException, so a non-null result is guaranteed.
     */
    @Override
    public MetaObjectImpl getMetaObject(String metaObjectName) {

        if (metaObjectName == null || metaObjectName.isEmpty()) {
            throw new IllegalArgumentException("Meta object name should not be null or empty");
        }

        MetaObjectImpl metaObject = this.metaObjectsByName.get(metaObjectName);
        if (metaObject == null) {
            throw new CoreRuntimeException("'" + metaObjectName + "' is not a valid entity");
        }

        return metaObject;
    }

    @Override
    public IMetaPrimitive getMetaPrimitive(String path) {
        // The path must have at least three dot-separated parts. For "Module.Entity.attr", the
        // entity is "Module.Entity" and the primitive is "attr"; any part after the third is
        // ignored, and fewer than three parts throw an index exception.
        String[] pathPieces = path.split("\\.");

        MetaObjectImpl entity = getMetaObject(pathPieces[0] + '.' + pathPieces[1]);

        return entity.getMetaPrimitive(pathPieces[2]);
    }

    @Override
    public Iterable<?> getMetaObjects() {
        // Returns the map's live values view of every registered entity.
        return this.metaObjectsByName.values();
    }


    @Override
    public Iterable<?> getMetaAssociations() {
        // Includes the generated System.owner and System.changedBy associations, which
        // getMetaAssociation cannot find by name.
        return this.associations;
    }

    @Override
    public MetaAssociation getMetaAssociation(String metaAssociationName) {
        // Returns null for unknown names and for the generated system associations.
        return this.associationsMap.get(metaAssociationName);
    }

    @Override
    public IMetaEnumeration getEnumeration(String name) {
        // Returns null when no enumeration has that qualified name.
        return this.enumerationsByName.get(name);
    }

    @Override
    public Iterable<IDravivoObject> getAllDravivoObjects() {
        // Each prototype is cloned without security initialization or a state change. A clone that
        // fails is logged and left out, so the result can have fewer objects than there are
        // entities.
        List<IDravivoObject> ret = new ArrayList<>(this.dravivoObjectsByName.size());
        for (DravivoObject dravivoObject : this.dravivoObjectsByName.values()) {

            try {
                ret.add((DravivoObject) dravivoObject.clone());
            } catch (CloneNotSupportedException e) {
                component.core().getLogger("SchemeManager").error("Cannot clone DravivoObject: ", e);
            }
        }
        return ret;
    }

    @Override
    public void registerEntityIdentifiers(Map<UUID, Short> identifiers) {

        // The map must contain every entity's GUID. A missing one makes identifier null, and the
        // unboxing throws before the id is set.
        for (MetaObjectImpl metaObjectImpl : this.metaObjectsByName.values()) {

            Short identifier = identifiers.get(metaObjectImpl.getModelEntity().getGUID());
            metaObjectImpl.setId(identifier.shortValue());
            this.metaObjectsByEntityId.put(metaObjectImpl.getId(), metaObjectImpl);
        }
    }
}
