/*
 * Builds a Scheme, the runtime metamodel of a component, from the models held in the project's
 * component store. create runs a fixed sequence of steps that all change one shared map of
 * MetaObjects keyed by qualified name. The steps cover enumerations, meta objects and their
 * primitives, system attributes and associations, indexes, model associations, the inheritance
 * chains, data validations and security access entries. The last step builds one DravivoObject per
 * meta object. Later steps depend on the results of earlier ones: inheritance needs resolved super
 * objects, validations need inherited primitives, and instances need the finished member lists.
 * The project model store and log manager are OSGi references and must be injected before create
 * is called.
 */
package com.dravivo.core.objectmanagement;

import com.google.common.collect.Lists;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.conf.UserPermissions;
import com.dravivo.core.objectmanagement.member.DravivoDateTime;
import com.dravivo.core.objectmanagement.member.DravivoHashStringImpl;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceImpl;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSetImpl;
import com.dravivo.core.objectmanagement.meta.datavalidation.DataValidation;
import com.dravivo.core.objectmanagement.meta.datavalidation.EqualsToValidation;
import com.dravivo.core.objectmanagement.meta.datavalidation.LengthValidation;
import com.dravivo.core.objectmanagement.meta.datavalidation.RangeValidation;
import com.dravivo.core.objectmanagement.meta.datavalidation.RegExValidation;
import com.dravivo.core.objectmanagement.meta.datavalidation.RequiredValidation;
import com.dravivo.core.objectmanagement.meta.datavalidation.UniqueValidation;
import com.dravivo.core.objectmanagement.meta.metamodel.MetaAssociation;
import com.dravivo.core.objectmanagement.meta.metamodel.MetaEnumValue;
import com.dravivo.core.objectmanagement.meta.metamodel.MetaEnumeration;
import com.dravivo.core.objectmanagement.meta.metamodel.MetaObject;
import com.dravivo.core.objectmanagement.meta.metamodel.MetaObjectAccess;
import com.dravivo.core.objectmanagement.meta.metamodel.MetaObjectIndex;
import com.dravivo.core.objectmanagement.meta.metamodel.MetaPrimitive;
import com.dravivo.core.objectmanagement.meta.metamodel.RemoteMetaObjectSource;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.languages.mxpath.MxPathASTBuilder;
import com.dravivo.languages.mxpath.ast.MxPathConstraint;
import com.dravivo.logging.ILogManager;
import com.dravivo.model.domainmodels.ModelAccessRule;
import com.dravivo.model.domainmodels.ModelAssociation;
import com.dravivo.model.domainmodels.ModelAttribute;
import com.dravivo.model.domainmodels.ModelAttributeType;
import com.dravivo.model.domainmodels.ModelAutoNumberAttributeType;
import com.dravivo.model.domainmodels.ModelBinaryAttributeType;
import com.dravivo.model.domainmodels.ModelBooleanAttributeType;
import com.dravivo.model.domainmodels.ModelCalculatedValue;
import com.dravivo.model.domainmodels.ModelDateTimeAttributeType;
import com.dravivo.model.domainmodels.ModelDecimalAttributeType;
import com.dravivo.model.domainmodels.ModelEntity;
import com.dravivo.model.domainmodels.ModelEntityKey;
import com.dravivo.model.domainmodels.ModelEntityKeyPart;
import com.dravivo.model.domainmodels.ModelEntitySource;
import com.dravivo.model.domainmodels.ModelEnumerationAttributeType;
import com.dravivo.model.domainmodels.ModelEqualsToRuleInfo;
import com.dravivo.model.domainmodels.ModelHashedStringAttributeType;
import com.dravivo.model.domainmodels.ModelIndex;
import com.dravivo.model.domainmodels.ModelIndexedAttribute;
import com.dravivo.model.domainmodels.ModelIntegerAttributeType;
import com.dravivo.model.domainmodels.ModelLongAttributeType;
import com.dravivo.model.domainmodels.ModelMappedValue;
import com.dravivo.model.domainmodels.ModelMaxLengthRuleInfo;
import com.dravivo.model.domainmodels.ModelMemberAccess;
import com.dravivo.model.domainmodels.ModelMemberAccessRights;
import com.dravivo.model.domainmodels.ModelNoGeneralization;
import com.dravivo.model.domainmodels.ModelRangeRuleInfo;
import com.dravivo.model.domainmodels.ModelRegExRuleInfo;
import com.dravivo.model.domainmodels.ModelRemoteEntitySource;
import com.dravivo.model.domainmodels.ModelRequiredRuleInfo;
import com.dravivo.model.domainmodels.ModelStoredValue;
import com.dravivo.model.domainmodels.ModelStringAttributeType;
import com.dravivo.model.domainmodels.ModelUniqueRuleInfo;
import com.dravivo.model.domainmodels.ModelValidationRule;
import com.dravivo.model.domainmodels.ModelValueType;
import com.dravivo.model.enumerations.ModelEnumeration;
import com.dravivo.model.enumerations.ModelEnumerationValue;
import com.dravivo.model.regularexpressions.ModelRegularExpression;
import com.dravivo.model.projects.ModelSecurityLevel;
import com.dravivo.model.security.ModelUserRole;
import com.dravivo.modelstorage.ComponentModelStore;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.objectmanagement.meta.metamodel.IMetaObjectSource;
import com.dravivo.shared.util.uuid.NameSpaceUuid;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.paths.Paths;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = SchemeFactory.class)
public class SchemeFactory {

    /**
     * Supplies the component store, the project settings, the security level and the user roles;
     * it is read on every create call.
     */
    private ProjectModelStore projectModelStore;
    /**
     * Used only while building association members, for the reference's log node and the reference
     * set's logger.
     */
    private ILogManager logManager;

    private ILogManager getLogManager() {
        return this.logManager;
    }

    private ProjectModelStore getProjectModelStore() {
        return this.projectModelStore;
    }

    /**
     * Goes through the project store on each call, so every step of create reads whatever
     * entities, associations and regexes the store holds at that moment.
     */
    private ComponentModelStore getComponentModelStore() {
        return this.projectModelStore.getComponentStore();
    }

    /**
     * Injection point for the OSGi runtime; the value is stored without any check, and create
     * dereferences it on its first line.
     */
    @Reference
    public void setProjectModelStore(ProjectModelStore projectModelStore) {
        this.projectModelStore = projectModelStore;
    }

    @Reference
    public void setLogManager(ILogManager logManager) {
        this.logManager = logManager;
    }

    /**
     * The order of these steps matters because each one reads what earlier ones added to the
     * shared MetaObjects. Default attributes must exist before indices are built, since
     * createdDate and changedDate index entries resolve those primitives by name. Associations
     * must be registered before inheritance copies each ancestor's declared association lists.
     * Super chains must be resolved before sub lists, inheritance and security, which walk them.
     * Validations run after inheritance so that rule attributes declared on an ancestor resolve on
     * the subclass.
     */
    public Scheme create(LocalComponent component) {
        Map<String, MetaEnumeration> metaEnumerations = initializeEnumerations(getComponentModelStore()
                .getEnumerations());
        Map<String, MetaObject> metaObjects = initializeMetaObjects(component, getComponentModelStore()
                .getModelEntities(), metaEnumerations);
        // System associations are kept in their own list and handed to Scheme separately from the
        // model associations built below.
        List<MetaAssociation> defaultMetaAssociations = initializeDefaultAttributes(metaObjects);
        // Runs after the default attributes so that an index over createdDate or changedDate finds
        // the primitive that step declared.
        initializeIndices(getComponentModelStore().getModelEntities(), metaObjects);
        List<MetaAssociation> metaAssociations = initializeAssociations(metaObjects);
        // Registers both lists on their end objects; inheritance reads these declared lists later,
        // so this must happen before initializeMetaObjectsInheritance.
        initializeParentChildAssociations(defaultMetaAssociations);
        initializeParentChildAssociations(metaAssociations);
        // Each list holds ancestor names nearest first; initializeSubNames relies on this map
        // containing an entry for every meta object.
        Map<String, List<String>> mapMOtoSuperNames = initializeSuperNames(metaObjects);
        Map<String, List<String>> mapMOtoSubNames = initializeSubNames(metaObjects, mapMOtoSuperNames);
        // Copies ancestors' declared members; it needs the super object lists that
        // initializeSuperNames set.
        initializeMetaObjectsInheritance(metaObjects);
        // Placed after inheritance because rules inherited from an ancestor entity are attached to
        // the subclass and resolve their primitive through the subclass.
        initializeDataValidation(metaObjects);
        // Leaf detection and super walks in the second pass of security use the sub and super
        // objects set above.
        initializeSecurity(metaObjects);
        // Instances are built last, from the primitive and association lists that every earlier
        // step has finished filling.
        Map<String, DravivoObject> objectInstances = initializeObjectInstances(metaObjects);

        return new Scheme(metaEnumerations, metaObjects, metaAssociations, defaultMetaAssociations,
                mapMOtoSuperNames,
                mapMOtoSubNames, objectInstances);
    }

    /**
     * For each model enumeration, builds one MetaEnumeration holding its values in model order and
     * stores it in the given map under its qualified name. A later enumeration with the same
     * qualified name replaces an earlier one. The map passed in is filled in place and also
     * returned.
     */
    private Map<String, MetaEnumeration> initializeEnumKeysAndValues(Map<String, ModelEnumeration> enumerations,
                                                                     Map<String, MetaEnumeration> metaEnumerations) {
        for (ModelEnumeration moenum : enumerations.values()) {
            MetaEnumeration metaEnum = new MetaEnumeration(moenum.getQualifiedName());
            for (ModelEnumerationValue value : moenum.getValues()) {
                // The caption is stored as the decimal string of the caption's id, not as caption
                // text, so it serves as a key for looking up the text.
                metaEnum.addEnumerationValue(new MetaEnumValue(metaEnum, value.getName(),
                        String.valueOf(value.getCaption()
                                .getId()), value.getImage()));
            }
            metaEnumerations.put(metaEnum.getName(), metaEnum);
        }
        return metaEnumerations;
    }

    /**
     * Creates a fresh map on each call, so every Scheme gets its own enumeration instances.
     */
    private Map<String, MetaEnumeration> initializeEnumerations(
            Map<String, ModelEnumeration> enumerations) {
        Map<String, MetaEnumeration> metaEnumerations = new HashMap<>();
        return initializeEnumKeysAndValues(enumerations, metaEnumerations);
    }

    /**
     * Only a remote entity source yields a value. Any other source kind, including null, for which
     * instanceof is false, yields an empty Optional.
     */
    private Optional<IMetaObjectSource> createMetaObjectSource(ModelEntitySource source) {
        if (source instanceof ModelRemoteEntitySource) {
            return Optional.<IMetaObjectSource>of(new RemoteMetaObjectSource(source.getSourceType(), source.getSourceDocumentName()));
        }
        return Optional.<IMetaObjectSource>empty();
    }

    /**
     * Creates one MetaObject per model entity, each tied to the given component, and declares one
     * MetaPrimitive per model attribute. Super names are only recorded here, as strings, and
     * resolved later in initializeSuperNames. The result is keyed by qualified name, and a
     * duplicate name replaces the earlier object.
     */
    private Map<String, MetaObject> initializeMetaObjects(LocalComponent component, Map<String, ModelEntity> entities,
                                                          Map<String, MetaEnumeration> metaEnumerations) {
        Map<String, MetaObject> metaObjects = new HashMap<>();

        for (ModelEntity entity : entities.values()) {
            MetaObject metaObject = new MetaObject(component);
            metaObject.setName(entity.getQualifiedName());
            // A null or empty super name marks a root object; initializeDefaultAttributes and
            // initializeSuperNames both test for exactly these two values.
            metaObject.setSuperName(entity.getGeneralization().getGeneralization());
            metaObject.setPersistable(entity.getGeneralization().getPersistable());
            metaObject.setModelEntity(entity);
            // Holds an empty Optional unless the entity has a remote source.
            metaObject.setMetaObjectSource(this.createMetaObjectSource(entity.getSource()));
            metaObject.setModuleName(entity.getModule().getName());

            for (ModelAttribute attribute : entity.getAttributes()) {
                MetaPrimitive metaPrimitive = new MetaPrimitive();
                metaPrimitive.setModelGUID(attribute.getDataStorageGuid());
                ModelValueType valueModel = attribute.getValue();
                // The value kind decides virtuality: only calculated values are virtual and carry
                // an action name. If the value matches none of the three kinds, the default value,
                // virtual flag and value type keep whatever the MetaPrimitive constructor gives
                // them.
                if (valueModel instanceof ModelStoredValue) {
                    metaPrimitive.setDefaultValue(((ModelStoredValue) valueModel).getDefaultValue());
                    metaPrimitive.setVirtual(false);
                    metaPrimitive.setValueType(IMetaPrimitive.ValueType.StoredValue);
                } else if (valueModel instanceof ModelCalculatedValue) {
                    metaPrimitive.setVirtualActionName(((ModelCalculatedValue) valueModel).getMicroflow());
                    metaPrimitive.setVirtual(true);
                    metaPrimitive.setValueType(IMetaPrimitive.ValueType.CalculatedValue);
                } else if (valueModel instanceof ModelMappedValue) {
                    metaPrimitive.setVirtual(false);
                    metaPrimitive.setValueType(IMetaPrimitive.ValueType.MappedValue);
                }

                // Every attribute starts with length 200. translateAndSetType below overwrites
                // this only for string attributes, using the model length, so 200 remains on all
                // other types.
                metaPrimitive.setLength(200);

                metaPrimitive.setName(attribute.getName());
                metaPrimitive.setParent(metaObject);

                // The parent is set before type translation, and the enumeration lookup uses the
                // map built earlier in create.
                translateAndSetType(attribute.getType(), metaPrimitive, metaEnumerations);

                metaObject.addDeclaredPrimitive(metaPrimitive);
            }

            // Remote key primitives are kept apart from the declared primitives and are set only
            // for entities with no generalization.
            addRemoteAttributePrimaryKeys(entity, metaObject, metaEnumerations);

            // Keyed by the same qualified name that initializeIndices, initializeDataValidation
            // and initializeSecurity later use to find the model entity again.
            metaObjects.put(metaObject.getName(), metaObject);
        }

        return metaObjects;
    }

    /**
     * Adds system members only to root objects, those with no super name. Subclasses receive the
     * same members later, when inheritance copies the root's declared primitives and associations.
     * The owner and changedBy associations are collected in the returned list, while the date and
     * version primitives are declared directly on the object. Each flag is checked on its own, so
     * a root object can end up with any combination of these members.
     */
    private List<MetaAssociation> initializeDefaultAttributes(Map<String, MetaObject> metaObjects) {
        List<MetaAssociation> defaultMetaAssociations = new ArrayList<>();

        for (MetaObject metaObject : metaObjects.values()) {
            String superName = metaObject.getSuperName();

            // The flag is true when a non-empty super name exists, so the block below runs only
            // for objects without one.
            boolean inheritFromNullObject = (superName != null
                    && !superName.equals("")) ? true : false;

            if (!inheritFromNullObject) {

                if (metaObject.hasOwnerAttr()) {
                    MetaAssociation ma = new MetaAssociation();
                    // These members have no model element of their own, so the GUID is derived
                    // from the fixed member name together with the entity's data storage GUID.
                    ma.setModelGUID(
                            NameSpaceUuid.nameUuidFromString("System.owner",
                                    metaObject.getModelEntity().getDataStorageGuid()));
                    ma.setParent(metaObject);
                    // The child end is the System.User meta object taken from the same map. Model
                    // associations in initializeAssociations look up their ends in the same way.
                    ma.setChild(metaObjects.get("System.User"));
                    ma.setName("System.owner");
                    // A single reference with default ownership; createAssociationChildParent
                    // returns null for DEFAULT, so only the owning object gets a member for it.
                    ma.setType(IMetaAssociation.AssociationType.REFERENCE);
                    ma.setOwner(IMetaAssociation.AssociationOwner.DEFAULT);
                    // Delete behaviours on both sides keep the other end. Message keys are empty
                    // because initializeAssociations sets a key only for the "only if no
                    // references" behaviours, and those are not used here.
                    ma.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDBUTKEEPPARENTS);
                    ma.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS);
                    ma.setI18NDeleteBehaviourChildMessageKey("");
                    ma.setI18NDeleteBehaviourParentMessageKey("");
                    defaultMetaAssociations.add(ma);
                }

                if (metaObject.hasChangedByAttr()) {
                    MetaAssociation ma = new MetaAssociation();
                    ma.setModelGUID(
                            NameSpaceUuid.nameUuidFromString("System.changedBy",
                                    metaObject.getModelEntity().getDataStorageGuid()));
                    ma.setParent(metaObject);
                    ma.setChild(metaObjects.get("System.User"));
                    ma.setName("System.changedBy");
                    ma.setType(IMetaAssociation.AssociationType.REFERENCE);
                    ma.setOwner(IMetaAssociation.AssociationOwner.DEFAULT);
                    ma.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDBUTKEEPPARENTS);
                    ma.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS);
                    ma.setI18NDeleteBehaviourChildMessageKey("");
                    ma.setI18NDeleteBehaviourParentMessageKey("");
                    defaultMetaAssociations.add(ma);
                }

                // Stored and localized DateTime primitives, identified by plain names without a
                // module prefix. addSystemRights and determineAttributeName use those same names.
                if (metaObject.hasChangedDateAttr()) {
                    MetaPrimitive mp = new MetaPrimitive();
                    mp.setModelGUID(NameSpaceUuid.nameUuidFromString("changedDate", metaObject.getModelEntity().getDataStorageGuid()));
                    mp.setLocalizeDate(true);
                    mp.setParent(metaObject);
                    mp.setName("changedDate");
                    mp.setType(IMetaPrimitive.PrimitiveType.DateTime);
                    mp.setVirtual(false);
                    // With an empty default, createPrimitive skips date parsing, so these members
                    // start without an initial value.
                    mp.setDefaultValue("");
                    mp.setValueType(IMetaPrimitive.ValueType.StoredValue);
                    metaObject.addDeclaredPrimitive(mp);
                }

                if (metaObject.hasCreatedDateAttr()) {
                    MetaPrimitive mp = new MetaPrimitive();
                    mp.setModelGUID(NameSpaceUuid.nameUuidFromString("createdDate", metaObject.getModelEntity().getDataStorageGuid()));
                    mp.setLocalizeDate(true);
                    mp.setParent(metaObject);
                    mp.setName("createdDate");
                    mp.setType(IMetaPrimitive.PrimitiveType.DateTime);
                    mp.setVirtual(false);
                    mp.setDefaultValue("");
                    mp.setValueType(IMetaPrimitive.ValueType.StoredValue);
                    metaObject.addDeclaredPrimitive(mp);
                }

                // A version counter is added only when the object is persistable and optimistic
                // locking is enabled in the project's model settings. A root that is not
                // persistable never gets one.
                if (metaObject.isPersistable() &&
                        this.getProjectModelStore().getProjectSettings().getModelSettings().enableDataStorageOptimisticLocking()) {
                    MetaPrimitive mp = new MetaPrimitive();
                    mp.setModelGUID(NameSpaceUuid.nameUuidFromString("MxObjectVersion", metaObject.getModelEntity().getDataStorageGuid()));
                    mp.setParent(metaObject);
                    mp.setName("MxObjectVersion");
                    mp.setType(IMetaPrimitive.PrimitiveType.Long);
                    mp.setVirtual(false);
                    // The stored default "1" reaches createPrimitive's final branch, where it is
                    // parsed as the member's initial value.
                    mp.setDefaultValue("1");
                    mp.setValueType(IMetaPrimitive.ValueType.StoredValue);
                    metaObject.addDeclaredPrimitive(mp);
                }

            }

        }
        return defaultMetaAssociations;
    }

    /**
     * Translates each model index into a MetaObjectIndex whose entries keep the model's attribute
     * order and direction. The model entity is found by the meta object's name; every meta object
     * was keyed by its entity's qualified name from this same store map.
     */
    private void initializeIndices(Map<String, ModelEntity> modelEntities, Map<String, MetaObject> metaObjects) {

        for (MetaObject metaObject : metaObjects.values()) {
            List<ModelIndex> indices = modelEntities.get(metaObject.getName()).getIndexes();
            for (ModelIndex index : indices) {
                MetaObjectIndex metaIndex = new MetaObjectIndex();
                metaIndex.setModelGUID(index.getDataStorageGuid());
                List<ModelIndexedAttribute> indexedAttributes = index.getAttributes();
                for (ModelIndexedAttribute indexedAttribute : indexedAttributes) {

                    // The primitive is resolved by name on the meta object, so the createdDate and
                    // changedDate entries depend on the default attributes declared earlier.
                    metaIndex.addAttribute(
                            metaObject.getMetaPrimitive(determineAttributeName(indexedAttribute)),
                            indexedAttribute.getAscending()
                    );
                }
                metaObject.addIndex(metaIndex);
            }
        }
    }

    /**
     * Maps an indexed attribute to the primitive name used for it. System dates map to the fixed
     * names from initializeDefaultAttributes, and normal attributes map to the attribute's own
     * name. Any other kind throws, which aborts create.
     */
    private String determineAttributeName(ModelIndexedAttribute indexedAttribute) {
        switch (indexedAttribute.getType()) {
            case CREATEDDATE:
                return "createdDate";
            case CHANGEDDATE:
                return "changedDate";
            case NORMAL:
                return indexedAttribute.getAttribute().getName();
            default:
                throw new RuntimeException("Unsupported case statement: " + indexedAttribute.getType());
        }
    }

    /**
     * Translates every model association in the component store into a MetaAssociation. Owner,
     * type and both delete behaviours are mapped enum by enum, and an unrecognised value throws
     * CoreRuntimeException, which aborts create. The parent and child ends are looked up by
     * qualified name in the meta object map. Associations are only collected here; they are
     * attached to their ends in initializeParentChildAssociations.
     */
    private List<MetaAssociation> initializeAssociations(Map<String, MetaObject> metaObjects) {
        List<MetaAssociation> metaAssociations = new ArrayList<MetaAssociation>();
        Collection<ModelAssociation> associations = getComponentModelStore().getModelerAssociations()
                .values();

        for (ModelAssociation association : associations) {
            MetaAssociation metaAssociation = new MetaAssociation();
            metaAssociation.setModelGUID(association.getDataStorageGuid());
            metaAssociation.setChild(metaObjects.get(association.getChild().getQualifiedName()));
            metaAssociation.setName(association.getQualifiedName());
            // Only DEFAULT and BOTH are accepted. BOTH later adds the association to the child's
            // parent list and gives the child object a member of its own.
            switch (association.getOwner()) {
                case DEFAULT:
                    metaAssociation.setOwner(IMetaAssociation.AssociationOwner.DEFAULT);
                    break;
                case BOTH:
                    metaAssociation.setOwner(IMetaAssociation.AssociationOwner.BOTH);
                    break;
                default:
                    throw new CoreRuntimeException("Unknown owner type '" + association.getOwner()
                            + "' for association '" + association.getQualifiedName() + "'");
            }
            switch (association.getType()) {
                case REFERENCE:
                    metaAssociation.setType(IMetaAssociation.AssociationType.REFERENCE);
                    break;
                case REFERENCESET:
                    metaAssociation.setType(IMetaAssociation.AssociationType.REFERENCESET);
                    break;
                default:
                    throw new CoreRuntimeException("Unknown association type '" + association.getType()
                            + "' for association '" + association.getQualifiedName() + "'");
            }
            // The parent end is resolved in the same way as the child; a name that is missing from
            // the map leaves that end null.
            metaAssociation.setParent(metaObjects.get(association.getParent().getQualifiedName()));
            // Set deletebehaviour
            switch (association.getDeleteBehavior().getChildDeleteBehavior()) {
                case DELETEMEANDREFERENCES:
                    metaAssociation.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDANDPARENTSASWELL);
                    break;
                case DELETEMEBUTKEEPREFERENCES:
                    metaAssociation.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDBUTKEEPPARENTS);
                    break;
                case DELETEMEIFNOREFERENCES:
                    metaAssociation.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDONLYIFITHASNOPARENTS);
                    // Only the "delete me if no references" behaviour carries a message key,
                    // stored as the string form of the error message id, which presumably explains
                    // why a delete is refused. The other two behaviours leave the key unset.
                    metaAssociation.setI18NDeleteBehaviourChildMessageKey(String.valueOf(association
                            .getDeleteBehavior()
                            .getChildErrorMessage()
                            .getId()));
                    break;
                default:
                    throw new CoreRuntimeException("Unknown delete behavior '" + association.getType()
                            + "' for association '" + association.getQualifiedName() + "'");
            }
            // The parent side mirrors the child-side mapping above, with "me" now meaning the
            // parent; again only the conditional behaviour stores a message key.
            switch (association.getDeleteBehavior().getParentDeleteBehavior()) {
                case DELETEMEANDREFERENCES:
                    metaAssociation.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTANDCHILDSASWELL);
                    break;
                case DELETEMEBUTKEEPREFERENCES:
                    metaAssociation.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS);
                    break;
                case DELETEMEIFNOREFERENCES:
                    metaAssociation.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTONLYIFITHASNOCHILDS);
                    metaAssociation.setI18NDeleteBehaviourParentMessageKey(String.valueOf(association
                            .getDeleteBehavior()
                            .getParentErrorMessage()
                            .getId()));
                    break;
                default:
                    throw new CoreRuntimeException("Unknown delete behavior '" + association.getType()
                            + "' for association '" + association.getQualifiedName() + "'");
            }
            metaAssociations.add(metaAssociation);
        }

        return metaAssociations;
    }

    /**
     * Attaches each association to its ends: the parent's declared parent list and the child's
     * declared child list. With owner BOTH, the child also lists it as a parent association. For
     * example, if M.A_B runs from parent A to child B and is owned by BOTH, then A.parent = [A_B],
     * B.child = [A_B] and B.parent = [A_B].
     */
    private void initializeParentChildAssociations(List<MetaAssociation> metaAssociations) {
        for (MetaAssociation metaAssociation : metaAssociations) {
            metaAssociation.getParent().addDeclaredMetaAssociationParent(metaAssociation);
            metaAssociation.getChild().addDeclaredMetaAssociationChild(metaAssociation);
            // The extra parent-side entry on the child makes inheritance, security and member
            // creation treat the child as an owning side too.
            if (metaAssociation.getOwner() == IMetaAssociation.AssociationOwner.BOTH) {
                metaAssociation.getChild().addDeclaredMetaAssociationParent(metaAssociation);
            }
        }
    }

    /**
     * Follows each object's super names through the map and records the chain nearest first, both
     * as names in the returned map and as MetaObjects on the object. For example, if C extends B
     * and B extends A, then C gets [B, A], B gets [A] and A gets []. Every meta object gets an
     * entry, even an empty one.
     */
    private Map<String, List<String>> initializeSuperNames(Map<String, MetaObject> metaObjects) {
        Map<String, List<String>> mapMOtoSuperNames = new HashMap<>();

        for (MetaObject metaObject : metaObjects.values()) {
            List<String> superNames = new ArrayList<>();
            List<MetaObject> superObjects = new ArrayList<>();
            String superName = metaObject.getSuperName();
            MetaObject superObject;
            while ((superName != null) && (!("".equals(superName)))) {
                superObject = metaObjects.get(superName);
                // A super name that is not in this component's map ends the chain early, so
                // ancestors outside the map are silently left out.
                if (superObject == null) {
                    break;
                }
                superNames.add(superName);
                superObjects.add(superObject);
                superName = superObject.getSuperName();
            }
            mapMOtoSuperNames.put(metaObject.getName(), superNames);
            metaObject.setSuperObjects(superObjects);
            // The direct super object is set only for non-empty chains; roots keep whatever value
            // MetaObject starts with.
            if (superObjects.size() > 0) {
                metaObject.setSuperObject(superObjects.get(0));
            }
        }
        return mapMOtoSuperNames;
    }

    /**
     * An object counts as a sub of another when the other's name appears anywhere in its super
     * chain, so indirect descendants are included. For example, with C extends B extends A, A gets
     * [B, C] and B gets [C]. Every pair is checked, and the order of the lists follows the
     * HashMap's iteration order.
     */
    private Map<String, List<String>> initializeSubNames(Map<String, MetaObject> metaObjects,
                                                         Map<String, List<String>> mapMOtoSuperNames) {
        Map<String, List<String>> mapMOtoSubNames = new HashMap<>();

        for (MetaObject metaObject : metaObjects.values()) {
            List<String> subNames = new ArrayList<>();
            List<MetaObject> subObjects = new ArrayList<>();
            for (MetaObject subCheck : metaObjects.values()) {
                // This lookup never yields null, because initializeSuperNames put an entry for
                // every meta object in the same map.
                if ((mapMOtoSuperNames.get(subCheck.getName())).contains(metaObject.getName())) {
                    subNames.add(subCheck.getName());
                    subObjects.add(subCheck);
                }
            }
            mapMOtoSubNames.put(metaObject.getName(), subNames);
            metaObject.setSubObjects(subObjects);
        }
        return mapMOtoSubNames;
    }

    /**
     * Gives each object the members of all its ancestors by copying each ancestor's declared
     * primitives, declared child associations and declared parent associations. Only declared
     * lists are read, so the result does not depend on the order in which meta objects are
     * visited. Members the object declares itself are not added here.
     */
    private void initializeMetaObjectsInheritance(Map<String, MetaObject> metaObjects) {
        for (MetaObject metaObject : metaObjects.values()) {

            List<MetaObject> metaObjectList = metaObject.getSuperObjects();
            // The chain runs nearest first, so a closer ancestor's members are added before those
            // of more distant ones.
            for (MetaObject level : metaObjectList) {
                // Add the inherited MetaPrimitives.
                for (MetaPrimitive primitive : level.getDeclaredMetaPrimitives()) {
                    metaObject.addPrimitive(primitive);
                }

                // The inherited MetaAssociationsChild.
                for (MetaAssociation association : level.getDeclaredMetaAssociationsChild()) {
                    metaObject.addMetaAssociationChild(association);
                }

                // The inherited MetaAssociationsParent.
                for (MetaAssociation association : level.getDeclaredMetaAssociationsParent()) {
                    metaObject.addMetaAssociationParent(association);
                }
            }
        }
    }

    /**
     * Builds DataValidation objects from the entity's own rules and then from each ancestor
     * entity's rules, walking generalization names until a lookup returns null. That happens at a
     * root, whose empty or null name matches no entity, or at a name missing from the store. All
     * validations are attached to the object being processed, so each subclass holds its own
     * copies of inherited rules. An unsupported rule kind throws, which aborts create.
     */
    private void initializeDataValidation(Map<String, MetaObject> metaObjects) {
        for (Map.Entry<String, MetaObject> metaObjectEntry : metaObjects.entrySet()) {
            ModelEntity currentEntity = getComponentModelStore().getModelEntities()
                    .get(metaObjectEntry.getKey());
            MetaObject currentMetaObject = metaObjectEntry.getValue();

            // While there is a model entity available..
            while (currentEntity != null) {
                // currentEntity moves up the hierarchy, but currentMetaObject stays the subclass
                // for the whole walk.
                List<ModelValidationRule> currentRules = currentEntity.getValidationRules();
                // For each of the rules, create the specific data validator
                for (ModelValidationRule rule : currentRules) {
                    // Each branch assigns the validation before filling it, and the else branch
                    // throws, so validation is never null when the shared setup code after the
                    // chain runs.
                    DataValidation validation = null;
                    if (rule.getRuleInfo() instanceof ModelEqualsToRuleInfo) {
                        ModelEqualsToRuleInfo equalsToInfo = (ModelEqualsToRuleInfo) rule.getRuleInfo();
                        EqualsToValidation equalsToValidation = new EqualsToValidation();
                        validation = equalsToValidation;
                        equalsToValidation.setEqualsToAttributeAsString(equalsToInfo.getEqualsToAttribute());
                        equalsToValidation.setEqualsToValue(equalsToInfo.getEqualsToValue());
                        equalsToValidation.setUseValue(equalsToInfo.getUseValue());
                    } else if (rule.getRuleInfo() instanceof ModelMaxLengthRuleInfo) {
                        ModelMaxLengthRuleInfo maxLengthInfo = (ModelMaxLengthRuleInfo) rule
                                .getRuleInfo();
                        LengthValidation lengthValidation = new LengthValidation();
                        validation = lengthValidation;
                        lengthValidation.setMaxLength(maxLengthInfo.getMaxLength());
                    } else if (rule.getRuleInfo() instanceof ModelRangeRuleInfo) {
                        ModelRangeRuleInfo rangeInfo = (ModelRangeRuleInfo) rule.getRuleInfo();
                        RangeValidation rangeValidation = new RangeValidation();
                        validation = rangeValidation;
                        rangeValidation.setMaxValue(rangeInfo.getMaxValue());
                        rangeValidation.setMinValue(rangeInfo.getMinValue());
                        rangeValidation.setUseMaxValue(rangeInfo.getUseMaxValue());
                        rangeValidation.setUseMinValue(rangeInfo.getUseMinValue());
                        rangeValidation.setRangeType(rangeInfo.getTypeOfRange());
                        rangeValidation.setMinAttributeAsString(rangeInfo.getMinAttribute());
                        rangeValidation.setMaxAttributeAsString(rangeInfo.getMaxAttribute());
                    } else if (rule.getRuleInfo() instanceof ModelRegExRuleInfo) {
                        ModelRegExRuleInfo regExInfo = (ModelRegExRuleInfo) rule.getRuleInfo();
                        RegExValidation regExValidation = new RegExValidation();
                        validation = regExValidation;
                        // The regex is looked up by the name stored in the rule info, in the
                        // component store's regex map.
                        ModelRegularExpression rex = getComponentModelStore().getRegexs().get(
                                regExInfo.getRegularExpression());
                        regExValidation.setRegexExpression(rex.getRegEx());
                    } else if (rule.getRuleInfo() instanceof ModelRequiredRuleInfo) {
                        validation = new RequiredValidation();
                    } else if (rule.getRuleInfo() instanceof ModelUniqueRuleInfo) {
                        validation = new UniqueValidation();
                    } else {
                        throw new RuntimeException(
                                "Specified data validation rule not supported: " + rule.getRuleInfo().getClass()
                                        .getName());
                    }
                    // The message key is the string of the error message id. The primitive is
                    // resolved by the text after the last dot of the rule's attribute, so
                    // "Mod.Ent.Name" gives "Name". A value with no dot gives an empty string from
                    // StringUtils.substringAfterLast.
                    validation.setI18NMessageKey(String.valueOf(rule.getErrorMessage().getId()));
                    validation.setMetaObject(currentMetaObject);
                    // Looking the primitive up on the subclass works for ancestor attributes only
                    // because inheritance has already copied them.
                    IMetaPrimitive primitive = currentMetaObject.getMetaPrimitive(
                            StringUtils.substringAfterLast(rule.getAttribute(), "."));
                    validation.setMetaPrimitive(primitive);
                    currentMetaObject.addDataValidation(validation);
                }
                // Now get the parent entity and repeat the whole thing
                currentEntity = getComponentModelStore().getModelEntities().get(
                        currentEntity.getGeneralization().getGeneralization());
            }
        }
    }

    /**
     * Works in two passes. The first fills each object's access list: under CHECKEVERYTHING from
     * the entity's model access rules plus user-related entries, and under any other security
     * level with one full-access entry. The second pass handles each leaf object: it gathers the
     * access entries of the leaf and all its ancestors, and marks every pair whose XPath
     * constraints are equal when their order is ignored.
     */
    private void initializeSecurity(Map<String, MetaObject> metaObjects) {

        // Fill meta object access lists with definitions
        for (Map.Entry<String, MetaObject> metaObjectEntry : metaObjects.entrySet()) {
            ModelEntity currentEntity =
                    getComponentModelStore().getModelEntities().get(metaObjectEntry.getKey());
            MetaObject currentMetaObject = metaObjectEntry.getValue();
            List<ModelAccessRule> currentRules = currentEntity.getAccessRules();

            // The security level is project-wide, so it gives the same answer on every iteration
            // of this loop.
            ModelSecurityLevel securityLevel = this.getProjectModelStore().getSecurity()
                    .getSecurityLevel();
            if (securityLevel == ModelSecurityLevel.CHECKEVERYTHING) {
                addMetaobjectAccesses(currentMetaObject, currentRules);

                // Objects other than System.User inside this branch also get a copy of
                // System.User's first access rule. The user-manager entries are added to every
                // object that reaches this branch.
                if (currentMetaObject.isSubClassOf(metaObjects.get("System.User"))) {
                    if (!"System.User".equals(currentMetaObject.getName())) {
                        ModelEntity systemEntity = this.getComponentModelStore().getModelEntities()
                                .get("System.User");
                        List<ModelAccessRule> systemRules = systemEntity.getAccessRules();
                        // Only the first access rule of System.User is copied, and an empty rule
                        // list makes get(0) throw IndexOutOfBoundsException.
                        ModelAccessRule r = systemRules.get(0);
                        // The copy keeps the original rule's id, so it shares that id with the
                        // access entry held by System.User.
                        MetaObjectAccess moa = new MetaObjectAccess(
                                r.getId(),
                                r.getAllowCreate(),
                                r.getAllowDelete(),
                                r.getXPathConstraint(),
                                r.getAllowedUserRoles());
                        // The copied entry gets the subclass's own system members, then the fixed
                        // self read and write lists, in place of any member accesses from the
                        // model.
                        addSystemRights(currentMetaObject, moa);
                        addUserSecurity(moa, false);
                        currentMetaObject.addMetaObjectAccess(moa);
                    }
                    addUserManagerAccessRights(currentMetaObject);
                }

            } else {
                addFullObjectAccess(currentMetaObject);
            }
        }

        // Fill meta object access mappings
        for (MetaObject currentMetaObject : metaObjects.values()) {

            // Objects that have subclasses are skipped as starting points. Their entries still get
            // marked when a descendant leaf walks up through them.
            if (currentMetaObject.getSubObjects().size() > 0) {
                continue;
            }

            // A copy is taken so that adding ancestor entries does not change the leaf's own
            // access list. The MetaObjectAccess elements themselves are shared, so marks set below
            // are visible from every object that holds them.
            List<MetaObjectAccess> metaObjectAccessList =
                    new ArrayList<MetaObjectAccess>(currentMetaObject.getMetaObjectAccesses());

            // Starts at the direct super object and climbs until getSuperObject returns null; the
            // leaf's own entries are already in the list.
            MetaObject superObject = currentMetaObject;
            while (null != (superObject = superObject.getSuperObject())) {
                metaObjectAccessList.addAll(superObject.getMetaObjectAccesses());
            }

            // Entries without a constraint are dropped, so only constrained rules take part in the
            // pairwise comparison.
            List<MetaObjectAccess> metaObjectAccessListWithXPathConstraint =
                    filterOnConstraints(metaObjectAccessList);

            // Compares each pair (i, j) with j greater than i exactly once, and parses the inner
            // constraint again for every pair. If r1 is "[a and b]" and r3 is "[b and a]", and
            // equalsIgnoreSequence treats them as equal, r1 records r3's id and r3 records r1's.
            MxPathASTBuilder mxPathASTBuilder = new MxPathASTBuilder();
            for (int i = 0; i < metaObjectAccessListWithXPathConstraint.size(); i++) {

                MetaObjectAccess moA = metaObjectAccessListWithXPathConstraint.get(i);
                MxPathConstraint constraint1 = mxPathASTBuilder.buildMxPathConstraintAST(moA
                        .getXpathConstraint());
                for (int j = i + 1; j < metaObjectAccessListWithXPathConstraint.size(); j++) {

                    MetaObjectAccess moB = metaObjectAccessListWithXPathConstraint.get(j);
                    MxPathConstraint constraint2 = mxPathASTBuilder.buildMxPathConstraintAST(moB
                            .getXpathConstraint());
                    // The marks are added in both directions. An ancestor entry visited from
                    // several leaves can have the same id recorded more than once.
                    if (constraint2.equalsIgnoreSequence(constraint1)) {
                        moA.addMetaObjectAccessWithSameXPathConstraint(moB.getId());
                        moB.addMetaObjectAccessWithSameXPathConstraint(moA.getId());
                    }
                }
            }
        }
    }

    /**
     * Keeps entries whose constraint is not blank, dropping null, empty and whitespace-only
     * constraints. The order of the input list is kept, and capacity is preset to the input size.
     */
    private List<MetaObjectAccess> filterOnConstraints(List<MetaObjectAccess> metaObjectAccessList) {
        List<MetaObjectAccess> filteredMetaObjectAccessList =
                Lists.newArrayListWithCapacity(metaObjectAccessList.size());

        for (MetaObjectAccess moA : metaObjectAccessList) {
            if (StringUtils.isNotBlank(moA.getXpathConstraint())) {
                filteredMetaObjectAccessList.add(moA);
            }
        }

        return filteredMetaObjectAccessList;
    }

    /**
     * Turns each model access rule into a MetaObjectAccess with the same id, create and delete
     * flags, constraint and roles, and makes the system members readable. For System.User, the
     * model's member accesses are ignored and the fixed self read and write lists are used
     * instead. For other objects, each member access is translated into read or read-write
     * entries.
     */
    private void addMetaobjectAccesses(MetaObject metaObject, List<ModelAccessRule> accessRules) {
        for (ModelAccessRule ruleInfo : accessRules) {
            MetaObjectAccess meta = new MetaObjectAccess(
                    ruleInfo.getId(),
                    ruleInfo.getAllowCreate(),
                    ruleInfo.getAllowDelete(),
                    ruleInfo.getXPathConstraint(),
                    ruleInfo.getAllowedUserRoles());
            addSystemRights(metaObject, meta);
            if (metaObject.getName().equals("System.User")) {
                addUserSecurity(meta, false);
            } else {
                List<ModelMemberAccess> currentAccesses = ruleInfo.getMemberAccesses();
                for (ModelMemberAccess accessInfo : currentAccesses) {
                    // An empty attribute means the entry refers to an association, named as is.
                    // Otherwise the attribute path is reduced with Paths.getAttributeName, so its
                    // name matches the primitive names used elsewhere.
                    String memberName =
                            ("".equals(accessInfo.getAttribute())) ? accessInfo.getAssociation()
                                    : Paths.getAttributeName(accessInfo.getAttribute());

                    // READONLY grants read, and READWRITE grants read and write; any other rights
                    // value adds nothing, leaving the member inaccessible under this rule.
                    if (accessInfo.getAccessRights() == ModelMemberAccessRights.READONLY) {
                        meta.addReadAccessMember(memberName);
                    } else if (accessInfo.getAccessRights() == ModelMemberAccessRights.READWRITE) {
                        meta.addReadAccessMember(memberName);
                        meta.addWriteAccessMember(memberName);
                    }
                }
            }
            metaObject.addMetaObjectAccess(meta);
        }
    }

    /**
     * Creates the single entry used when the security level is not CHECKEVERYTHING. It gets a new
     * random id, no constraint and every project role, and makes every primitive and parent
     * association readable. Remote objects cannot be created or deleted, and their primitives stay
     * read-only. Their parent associations are writable only when flagged local-to-remote. Because
     * the id is random, it differs on each create call.
     */
    private void addFullObjectAccess(MetaObject metaObject) {
        boolean remote = metaObject.isRemote();

        MetaObjectAccess full = new MetaObjectAccess(
                UUID.randomUUID(),
                !remote,
                !remote,
                "",
                Lists.newArrayList(this.getProjectModelStore().getUserRoles().keySet())
        );

        for (MetaPrimitive prim : metaObject.getMetaPrimitives()) {
            full.addReadAccessMember(prim.getName());
            if (!remote) {
                full.addWriteAccessMember(prim.getName());
            }
        }
        // Only parent-side associations are listed, so child-side members get no read or write
        // entry from this rule.
        for (MetaAssociation assoc : metaObject.getMetaAssociationsParent()) {
            full.addReadAccessMember(assoc.getName());
            if (!remote || assoc.isLocalToRemote()) {
                full.addWriteAccessMember(assoc.getName());
            }
        }
        metaObject.addMetaObjectAccess(full);
    }

    /**
     * Grants read access, never write, to whichever of the four system members the object has,
     * using the same names that initializeDefaultAttributes gives them.
     */
    private void addSystemRights(MetaObject metaObject, MetaObjectAccess meta) {
        if (metaObject.hasOwnerAttr()) {
            meta.addReadAccessMember("System.owner");
        }
        if (metaObject.hasChangedByAttr()) {
            meta.addReadAccessMember("System.changedBy");
        }
        if (metaObject.hasCreatedDateAttr()) {
            meta.addReadAccessMember("createdDate");
        }
        if (metaObject.hasChangedDateAttr()) {
            meta.addReadAccessMember("changedDate");
        }
    }

    /**
     * Splits the project's user roles by their manage-users-without-roles flag. Each non-empty
     * group gets one entry with create and delete denied and the user-manager read and write
     * lists. Each entry also has a fixed constraint. The first group's constraint adds a path
     * comparison before the "and not(...)" clause that both constraints share. A group with no
     * roles adds no entry.
     */
    private void addUserManagerAccessRights(MetaObject metaObject) {
        Map<String, ModelUserRole> userRoles = this.getProjectModelStore().getUserRoles();
        List<String> roleNames = Lists.newArrayList();
        List<String> maRoleNames = Lists.newArrayList();

        for (ModelUserRole mur : userRoles.values()) {
            String name = mur.getName();
            if (mur.getManageUsersWithoutRoles()) {
                maRoleNames.add(name);
            } else {
                roleNames.add(name);
            }
        }

        // New random ids are used here, so these entries match no model rule, and their ids change
        // on each create.
        if (roleNames.size() > 0) {
            MetaObjectAccess meta = new MetaObjectAccess(
                    UUID.randomUUID(),
                    false,
                    false,
                    "[System.UserRoles/System.UserRole/System.grantableRoles[reversed()]/System.UserRole/System.UserRoles = '[%CurrentUser%]' and not(System.UserRoles/System.UserRole[not(System.grantableRoles[reversed()]/System.UserRole/System.UserRoles = '[%CurrentUser%]')])]",
                    roleNames);
            addUserSecurity(meta, true);
            metaObject.addMetaObjectAccess(meta);
        }

        if (maRoleNames.size() > 0) {
            MetaObjectAccess metaMA = new MetaObjectAccess(
                    UUID.randomUUID(),
                    false,
                    false,
                    "[not(System.UserRoles/System.UserRole[not(System.grantableRoles[reversed()]/System.UserRole/System.UserRoles = '[%CurrentUser%]')])]",
                    maRoleNames);
            addUserSecurity(metaMA, true);
            metaObject.addMetaObjectAccess(metaMA);
        }
    }

    /**
     * Picks one of two fixed pairs of member lists from UserPermissions, the user-manager pair or
     * the self pair, and adds them as read and write members.
     */
    private void addUserSecurity(MetaObjectAccess metaObjectAccess, boolean userManager) {
        for (String name : userManager ? UserPermissions.userManagerReadAccess
                : UserPermissions.selfReadAccess) {
            metaObjectAccess.addReadAccessMember(name);
        }
        for (String name : userManager ? UserPermissions.userManagerWriteAccess
                : UserPermissions.selfWriteAccess) {
            metaObjectAccess.addWriteAccessMember(name);
        }
    }

    /**
     * Builds one instance per meta object, keyed by name, from the final member lists. The map is
     * presized to the number of meta objects.
     */
    private Map<String, DravivoObject> initializeObjectInstances(Map<String, MetaObject> metaObjects) {
        Map<String, DravivoObject> objectInstances = new HashMap<>(metaObjects.size());
        for (MetaObject metaObject : metaObjects.values()) {
            objectInstances.put(metaObject.getName(), this.createInstance(metaObject));
        }
        return objectInstances;
    }

    /**
     * A null meta object is rejected with IllegalArgumentException. The object is created first
     * and the member map filled afterwards, because every member needs the finished object as its
     * parent. The four flags are copied from the meta object after the members are built.
     */
    protected DravivoObject createInstance(MetaObject metaObject) {
        if (metaObject == null) {
            throw new IllegalArgumentException("Meta object should not be null");
        }

        Map<String, DravivoObjectMember<?>> memberMap = new HashMap<>();
        DravivoObject dravivoObject = new DravivoObjectImpl(metaObject, memberMap);
        this.createMembers(metaObject, dravivoObject, memberMap);

        dravivoObject.setHasOwnerAttribute(metaObject.hasOwnerAttr());
        dravivoObject.setHasChangedByAttribute(metaObject.hasChangedByAttr());
        dravivoObject.setHasChangedDateAttribute(metaObject.hasChangedDateAttr());
        dravivoObject.setHasCreatedDateAttribute(metaObject.hasCreatedDateAttr());

        return dravivoObject;
    }

    /**
     * Fills a single map keyed by member name, in this order: primitives, then parent-side
     * associations, then child-side associations. A later put with the same name replaces an
     * earlier one. So if one association appears in both the parent and child lists, the
     * child-side member is the one kept.
     */
    private void createMembers(MetaObject metaObject, DravivoObject dravivoObject,
                               Map<String, DravivoObjectMember<?>> memberMap) {

        // MetaPrimitives
        for (MetaPrimitive metaPrimitive : metaObject.getMetaPrimitives()) {
            // The primitive list here includes inherited primitives when the inheritance step
            // added them through addPrimitive.
            memberMap.put(metaPrimitive.getName(), this.createPrimitive(metaPrimitive, dravivoObject));
        }

        // ParentAssociations
        for (MetaAssociation metaAssociation : metaObject.getMetaAssociationsParent()) {
            DravivoObjectMember<?> member =
                    this.createAssociationParentChild(metaAssociation, dravivoObject);
            memberMap.put(metaAssociation.getName(), member);
        }

        // ChildrenAssociations
        for (MetaAssociation metaAssociation : metaObject.getMetaAssociationsChild()) {
            // The child-side factory returns null for DEFAULT-owned associations, and those are
            // not added to the map.
            DravivoObjectMember<?> member =
                    this.createAssociationChildParent(metaAssociation, dravivoObject);
            if (member != null) {
                memberMap.put(metaAssociation.getName(), member);
            }
        }
    }

    /**
     * Builds the owning-side member, which points at the child's type. REFERENCE gives a single
     * reference with a log node and a flag set when ownership is BOTH. REFERENCESET gives a
     * reference set built from the log manager and the association. A null association or type
     * throws IllegalArgumentException, and any other type throws CoreRuntimeException.
     */
    private DravivoObjectMember<?> createAssociationParentChild(
            MetaAssociation metaAssociation, DravivoObject parentDravivoObject) {

        if (metaAssociation == null) {
            throw new IllegalArgumentException("Association should not be null");
        }
        if (metaAssociation.getType() == null) {
            throw new IllegalArgumentException("Association type should not be null");
        }

        DravivoObjectMember<?> member;
        switch (metaAssociation.getType()) {

            case REFERENCE:
                member =
                        new DravivoObjectReferenceImpl(
                                this.getLogManager().getLogNode("ObjectManagement"),
                                metaAssociation.getName(),
                                metaAssociation.getChild().getName(),
                                metaAssociation.getOwner() == IMetaAssociation.AssociationOwner.BOTH);
                break;

            case REFERENCESET:
                member =
                        new DravivoObjectReferenceSetImpl(
                                this.getLogManager(),
                                metaAssociation,
                                metaAssociation.getChild().getName());
                break;

            default:
                throw new CoreRuntimeException("Unknown association type '"
                        + metaAssociation.getType() + "' for association '" + metaAssociation.getName()
                        + "'");
        }

        // The member is linked to the object whose member map it goes into.
        member.setParentObject(parentDravivoObject);
        return member;
    }

    /**
     * Builds the member on the child side, which points at the parent's type, and only for BOTH
     * ownership. DEFAULT leaves member null, and the caller then adds nothing. Within BOTH,
     * REFERENCE and REFERENCESET are built as on the parent side, but with the parent's name as
     * the target.
     */
    private DravivoObjectMember<?> createAssociationChildParent(
            MetaAssociation metaAssociation, DravivoObject parentDravivoObject) {

        if (metaAssociation == null) {
            throw new IllegalArgumentException("Association should not be null");
        }
        if (metaAssociation.getType() == null) {
            throw new IllegalArgumentException("Association type should not be null");
        }

        DravivoObjectMember<?> member = null;
        switch (metaAssociation.getOwner()) {

            case DEFAULT:
                // there is no linked reference set; continue creating the meta object instance
                break;

            case BOTH:
                switch (metaAssociation.getType()) {
                    case REFERENCE:
                        // Inside the BOTH case the ownership flag passed below is always true.
                        member =
                                new DravivoObjectReferenceImpl(
                                        this.getLogManager().getLogNode("ObjectManagement"),
                                        metaAssociation.getName(),
                                        metaAssociation.getParent().getName(),
                                        metaAssociation.getOwner() == IMetaAssociation.AssociationOwner.BOTH);
                        break;

                    case REFERENCESET:
                        member =
                                new DravivoObjectReferenceSetImpl(
                                        this.getLogManager(),
                                        metaAssociation,
                                        metaAssociation.getParent().getName());
                        break;

                    default:
                        throw new CoreRuntimeException("Unknown association type '"
                                + metaAssociation.getType() + "' for association '"
                                + metaAssociation.getName() + "'");
                }
                break;

            default:
                throw new CoreRuntimeException("Unknown owner type '" + metaAssociation.getOwner()
                        + "' for association '" + metaAssociation.getName() + "'");
        }

        // The parent is set only when a member was built, because DEFAULT returns null.
        if (member != null) {
            member.setParentObject(parentDravivoObject);
        }

        return member;
    }

    /**
     * Creates the member and gives it an initial value only for stored values whose default
     * contains no "[%" marker. Calculated and mapped values get none. Which branch runs depends on
     * the primitive type: DateTime defaults are parsed by length, an empty String gives null,
     * Binary and AutoNumber get nothing, and HashString is set raw when non-empty. Any other type
     * goes to parseInitialValueFromString.
     */
    private DravivoObjectMember<?> createPrimitive(MetaPrimitive metaPrimitive,
                                                  DravivoObject dravivoObject) {
        DravivoObjectMember<?> member = this.createDravivoObjectMember(metaPrimitive, dravivoObject);

        IMetaPrimitive.PrimitiveType primitiveType = metaPrimitive.getType();
        String defaultValue = metaPrimitive.getDefaultValue();

        // A default containing "[%" gets no initial value here.
        if (metaPrimitive.getValueType() == IMetaPrimitive.ValueType.StoredValue
                && !defaultValue.contains("[%")) {

            // An empty date default, such as the system date primitives use, skips parsing and
            // leaves the member without an initial value.
            if ((primitiveType == IMetaPrimitive.PrimitiveType.DateTime) && !"".equals(defaultValue)) {

                DateFormat format = null;
                // The pattern is chosen by length alone: 19 characters for date and seconds, 16
                // for date and minutes, 10 for date only. Any other length leaves format null, so
                // the default is ignored without an error.
                if (defaultValue.length() == 19) {
                    format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                } else if (defaultValue.length() == 16) {
                    format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                } else if (defaultValue.length() == 10) {
                    format = new SimpleDateFormat("yyyy-MM-dd");
                }

                try {
                    // Parsing is done in UTC. The member is cast to DravivoDateTime, which relies
                    // on the primitive's factory returning that type for DateTime.
                    if (format != null) {
                        format.setTimeZone(TimeZoneUtil.getUTCTimeZone());
                        Date d = format.parse(defaultValue);
                        ((DravivoDateTime) member).setInitialValue(d);
                    }

                } catch (ParseException ex) {
                    // A default of the right length that does not parse aborts the whole create
                    // call.
                    throw new CoreRuntimeException("Failed to parse date default value '"
                            + defaultValue + "'", ex);
                }
            }

            // Default value for String in the domain model is "", but we don't want sub objects to store an empty string '' in the database but to store a null value
            else if (IMetaPrimitive.PrimitiveType.String.equals(primitiveType)
                    && "".equals(defaultValue)) {

                member.setInitialValue(null);

            }
            // BLOB
            // default values are not supported for BLOBs
            else if (IMetaPrimitive.PrimitiveType.Binary.equals(primitiveType)) {

                // HashString
            } else if (IMetaPrimitive.PrimitiveType.HashString.equals(primitiveType)
                    && !"".equals(defaultValue)) {

                ((DravivoHashStringImpl) member).setInitialValue(defaultValue);

                // HashString/AutoNumber
                // no initial value
            } else if (IMetaPrimitive.PrimitiveType.HashString.equals(primitiveType)
                    || IMetaPrimitive.PrimitiveType.AutoNumber.equals(primitiveType)) {

            } else {
                // Every remaining type lands here, including Boolean, Integer, Long, Decimal, Enum
                // and non-empty Strings, as well as the version counter's default "1".
                member.parseInitialValueFromString(defaultValue);
            }
        }

        return member;
    }

    /**
     * The MetaPrimitive acts as the factory that picks the member's concrete type; this method
     * then links the member to its owning object.
     */
    private DravivoObjectMember<?> createDravivoObjectMember(MetaPrimitive metaPrimitive,
                                                           DravivoObject dravivoObject) {
        DravivoObjectMember<?> member = metaPrimitive.createDravivoObjectMember();
        member.setParentObject(dravivoObject);
        return member;
    }

    /**
     * Entities with no generalization and a key get primary key primitives built from the key
     * parts, in key part order. These are set on the object separately and are not added to its
     * declared primitives. If the key is null, nothing is set.
     */
    private void addRemoteAttributePrimaryKeys(ModelEntity entity, MetaObject metaObject,
                                               Map<String, MetaEnumeration> metaEnumerations) {
        if (entity.getGeneralization() instanceof ModelNoGeneralization) {
            ModelEntityKey key = ((ModelNoGeneralization) entity.getGeneralization()).getKey();
            if (key != null) {
                List<IMetaPrimitive> primaryKey =
                        key.getParts().stream()
                                .map(kp -> toMetaPrimitive(entity, kp, metaEnumerations))
                                .collect(Collectors.<IMetaPrimitive>toList());
                metaObject.setRemotePrimaryKeyAttributes(primaryKey);
            }
        }
    }

    /**
     * Builds a standalone primitive for one key part. It has no parent, no value type and the
     * constructor's length, except that a string type takes its model length from
     * translateAndSetType.
     */
    private IMetaPrimitive toMetaPrimitive(
            ModelEntity entity, ModelEntityKeyPart keyPart, Map<String, MetaEnumeration> metaEnumerations) {
        MetaPrimitive metaPrimitive = new MetaPrimitive();
        // Unlike attribute primitives, the GUID is derived from the key part's name and the
        // entity's id, not from a data storage GUID.
        metaPrimitive.setModelGUID(NameSpaceUuid.nameUuidFromString(keyPart.getName(), entity.getId()));
        metaPrimitive.setName(keyPart.getName());
        translateAndSetType(keyPart.getType(), metaPrimitive, metaEnumerations);
        return metaPrimitive;
    }

    /**
     * Sets the primitive type from the model attribute type's class. DateTime also copies the
     * localize flag, String copies its model length, and Enum links the MetaEnumeration with the
     * same qualified name. A type matching none of the branches, including null, leaves the
     * primitive's type unchanged.
     */
    private void translateAndSetType(
            ModelAttributeType type,
            MetaPrimitive metaPrimitive,
            Map<String, MetaEnumeration> metaEnumerations) {
        if (type instanceof ModelAutoNumberAttributeType) {
            metaPrimitive.setType(IMetaPrimitive.PrimitiveType.AutoNumber);

        } else if (type instanceof ModelBinaryAttributeType) {
            metaPrimitive.setType(IMetaPrimitive.PrimitiveType.Binary);

        } else if (type instanceof ModelBooleanAttributeType) {
            metaPrimitive.setType(IMetaPrimitive.PrimitiveType.Boolean);

        } else if (type instanceof ModelDateTimeAttributeType) {
            metaPrimitive.setType(IMetaPrimitive.PrimitiveType.DateTime);
            metaPrimitive.setLocalizeDate(((ModelDateTimeAttributeType) type).getLocalizeDate());

        } else if (type instanceof ModelEnumerationAttributeType) {
            metaPrimitive.setType(IMetaPrimitive.PrimitiveType.Enum);

            String enumQualifiedName = ((ModelEnumerationAttributeType) type).getEnumeration();
            // An empty enumeration name leaves the enumeration unset, and a name missing from the
            // map sets it to null.
            if (!enumQualifiedName.isEmpty()) {
                metaPrimitive.setEnumeration(metaEnumerations.get(enumQualifiedName));
            }

        } else if (type instanceof ModelDecimalAttributeType) {
            metaPrimitive.setType(IMetaPrimitive.PrimitiveType.Decimal);

        } else if (type instanceof ModelIntegerAttributeType) {
            metaPrimitive.setType(IMetaPrimitive.PrimitiveType.Integer);

        } else if (type instanceof ModelLongAttributeType) {
            metaPrimitive.setType(IMetaPrimitive.PrimitiveType.Long);

        } else if (type instanceof ModelStringAttributeType) {
            metaPrimitive.setType(IMetaPrimitive.PrimitiveType.String);
            // This replaces the 200 set earlier in initializeMetaObjects; key-part primitives get
            // their only length here.
            metaPrimitive.setLength(((ModelStringAttributeType) type).getLength());
        } else if (type instanceof ModelHashedStringAttributeType) {
            metaPrimitive.setType(IMetaPrimitive.PrimitiveType.HashString);
        }
    }
}
