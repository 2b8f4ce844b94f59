/*
 * Builds an in-memory metamodel from the component's domain model store and then serves it: meta
 * objects with their primitives, enumerations, indexes, associations, inheritance, data
 * validations and access rules, plus one prototype object per entity. initialize() must run once
 * before any lookup, because every map except metaObjectsByEntityId is filled only there, and its
 * steps depend on each other's results. Runtime objects are produced by cloning a prototype and
 * then filling members from a DataRow, resolving default tokens and auto numbers, and applying
 * object and member access rights. metaObjectsByEntityId stays empty until
 * registerEntityIdentifiers() is called, so getObjectType() and the Short overload of
 * isSubClassOf() need that call first.
 */
package com.dravivo.core.objectmanagement;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.core.action.Context;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.conf.Tokens;
import com.dravivo.core.conf.UserPermissions;
import com.dravivo.core.connectionbus.data.DataRow;
import com.dravivo.core.connectionbus.data.DataTable;
import com.dravivo.core.connectionbus.requests.types.GetRequest;
import com.dravivo.core.connectionbus.requests.types.IdentifierGetRequest;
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
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
import com.dravivo.core.objectmanagement.member.DravivoObjectReference;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.languages.mxpath.MxPathASTBuilder;
import com.dravivo.languages.mxpath.ast.MxPathConstraint;
import com.dravivo.model.domainmodels.ModelAccessRule;
import com.dravivo.model.domainmodels.ModelAssociation;
import com.dravivo.model.domainmodels.ModelAttribute;
import com.dravivo.model.domainmodels.ModelAttributeType;
import com.dravivo.model.domainmodels.ModelAutoNumberAttributeType;
import com.dravivo.model.domainmodels.ModelBinaryAttributeType;
import com.dravivo.model.domainmodels.ModelBooleanAttributeType;
import com.dravivo.model.domainmodels.ModelCalculatedValue;
import com.dravivo.model.domainmodels.ModelCurrencyAttributeType;
import com.dravivo.model.domainmodels.ModelDateTimeAttributeType;
import com.dravivo.model.domainmodels.ModelDecimalAttributeType;
import com.dravivo.model.domainmodels.ModelEntity;
import com.dravivo.model.domainmodels.ModelEnumerationAttributeType;
import com.dravivo.model.domainmodels.ModelEqualsToRuleInfo;
import com.dravivo.model.domainmodels.ModelFloatAttributeType;
import com.dravivo.model.domainmodels.ModelHashedStringAttributeType;
import com.dravivo.model.domainmodels.ModelIndex;
import com.dravivo.model.domainmodels.ModelIndexedAttribute;
import com.dravivo.model.domainmodels.ModelIntegerAttributeType;
import com.dravivo.model.domainmodels.ModelLongAttributeType;
import com.dravivo.model.domainmodels.ModelMaxLengthRuleInfo;
import com.dravivo.model.domainmodels.ModelMemberAccess;
import com.dravivo.model.domainmodels.ModelMemberAccessRights;
import com.dravivo.model.domainmodels.ModelRangeRuleInfo;
import com.dravivo.model.domainmodels.ModelRegExRuleInfo;
import com.dravivo.model.domainmodels.ModelRequiredRuleInfo;
import com.dravivo.model.domainmodels.ModelStoredValue;
import com.dravivo.model.domainmodels.ModelStringAttributeType;
import com.dravivo.model.domainmodels.ModelUniqueRuleInfo;
import com.dravivo.model.domainmodels.ModelValidationRule;
import com.dravivo.model.domainmodels.ModelValueType;
import com.dravivo.model.enumerations.ModelEnumeration;
import com.dravivo.model.enumerations.ModelEnumerationValue;
import com.dravivo.model.regularexpressions.ModelRegularExpression;
import com.dravivo.model.security.ModelProjectSecurity;
import com.dravivo.model.projects.ModelSecurityLevel;
import com.dravivo.model.security.ModelUserRole;
import com.dravivo.modelstorage.ComponentModelStore;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObject.ObjectState;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember.MemberValueState;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.AssociationOwner;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.AssociationType;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.DeleteBehaviourChild;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.DeleteBehaviourParent;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType;
import com.dravivo.util.paths.Paths;
import com.dravivo.util.timezone.TimeZoneUtil;
import com.dravivo.util.uuid.NameSpaceUUID;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the metamodel built from the component's model stores and turns it into runtime objects.
 * Every collection below is filled by initialize() and is only read afterwards, except
 * metaObjectsByEntityId, which registerEntityIdentifiers() fills.
 */
public final class SchemeManagerImpl implements SchemeManager
{
	/**
	 * The component which initiates the SchemeManagerImpl and which stores the model
	 */
	private final LocalComponent component;
	
	/**
	 * The model project store which contains the domain model
	 */
	private final ProjectModelStore modelProjectStore;
	
	/**
	 * This map is used to look up meta objects by its name
	 */
	private final Map<String, MetaObject> metaObjectsByName = new HashMap<String, MetaObject>();
	/**
	 * Holds the subset of meta objects whose module name is exactly "System".
	 * initializeObjectInstances() uses it to create their prototypes before those of every other
	 * module.
	 */
	private final Map<String, MetaObject> systemMetaObjectsByName = new HashMap<String, MetaObject>();
	
	/**
	 * This map is used to look up meta objects by their entity id
	 */
	private final Map<Short, MetaObject> metaObjectsByEntityId = Maps.newHashMap();
	
	/**
	 * This map is used to look up enumerations by name
	 */
	private final Map<String, MetaEnumeration> enumerationsByName = Maps.newHashMap();
	
	/**
	 * This map is used to look up meta associations by name
	 */
	private final Map<String, MetaAssociation> associationsMap = new HashMap<String, MetaAssociation>();
	
	/**
	 * This list is used for iterating over meta object associations
	 */
	private final List<MetaAssociation> associations = new ArrayList<MetaAssociation>();
	
	/**
	 * This map is used to look up parent child meta object associations by parent name
	 */
	private final Map<String, List<MetaAssociation>> associationsParentChild = new HashMap<String, List<MetaAssociation>>();
	
	/**
	 * This map is used to look up child parent meta object associations by child name
	 */
	private final Map<String, List<MetaAssociation>> associationsChildParent = new HashMap<String, List<MetaAssociation>>();
	
	/**
	 * This map is used to look up dravivo objects by name
	 */
	private Map<String, DravivoObject> dravivoObjectsByName;

	/**
	 * Names of the super objects for every object. The first list item is the direct super object, the later items are
	 * further up in the hierarchy.
	 */
	private final Map<String, List<String>> superNames = new HashMap<String, List<String>>();
	
	/**
	 * Names of the sub object for every object
	 */
	private final Map<String, List<String>> subNames = new HashMap<String, List<String>>();

	/**
	 * Store that supplies entities, enumerations, associations and regular expressions; every
	 * initialize step that reads the domain model goes through it.
	 */
	private final ComponentModelStore componentModelStore;

	/**
	 * Security instance is used to determine the security level of the developed application.
	 */
	private final ModelProjectSecurity security;

	/**
	 * Creates the scheme manager for the given component, see also the initialize() method
	 * 
	 * @param component
	 */
	public SchemeManagerImpl(LocalComponent component) 
	{
		// Both checks run before any field is assigned, so a failed check leaves no half-built
		// instance. A null component is rejected with a message that mentions the model component
		// store.
		if (component == null)
		{
			throw new IllegalArgumentException("Model component store must not be null");
		}
		
		this.modelProjectStore = component.projectStore();
		if (this.modelProjectStore == null)
		{
			throw new IllegalArgumentException("Model project store must not be null");
		}
		
		this.componentModelStore = component.store();
		// The security setting is read once here and decides, for the lifetime of this instance,
		// whether initializeSecurity() uses the modeled access rules or grants full access.
		this.security = modelProjectStore.getSecurity();
		this.component = component;
	}
	
	@Override
	public void initialize()
	{
		// The order matters. Enumerations come first because enum attributes look them up by name.
		// Default attributes must exist before indices, because an index can name createdDate or
		// changedDate. Inheritance runs before security because full access reads the inherited
		// primitives and associations, and the leaf pass reads sub and super objects. Object
		// instances come last because member creation reads everything built before.
		this.initializeEnumerations();
		this.initializeMetaObjects();
		this.initializeDefaultAttributes();
		this.initializeIndices();
		this.initializeAssociations();
		this.initializeMetaObjectsInheritance();
		this.initializeDataValidation();
		this.initializeSecurity();
		this.initializeObjectInstances();
	}
	
	private void initializeEnumerations() 
	{
		// Each enumeration value is stored with its caption id turned into a string. That string
		// serves as its message key, and the image is passed on unchanged. Enumerations are keyed
		// by qualified name, and a later one with the same name replaces an earlier one.
		for(ModelEnumeration modelEnumeration : this.componentModelStore.getEnumerations().values())
		{
			MetaEnumeration metaEnumeration = new MetaEnumeration(modelEnumeration.getQualifiedName());
			
			for(ModelEnumerationValue modelEnumerationValue : modelEnumeration.getValues())
			{
				metaEnumeration.addEnumerationValue(new MetaEnumValue(metaEnumeration, modelEnumerationValue.getName(), String.valueOf(modelEnumerationValue.getCaption().getId()), modelEnumerationValue.getImage()));
			}
			
			this.enumerationsByName.put(metaEnumeration.getName(), metaEnumeration);
		}
	}
	
	private void initializeMetaObjects()
	{
		// Builds one meta object per model entity. The super name and persistable flag come from
		// the entity's generalization. Only declared attributes are added here; inherited ones are
		// merged in later by initializeMetaObjectsInheritance().
		for(ModelEntity modelEntity : this.componentModelStore.getModelEntities().values())
		{
			MetaObject metaObject = new MetaObject(component);
			metaObject.setName(modelEntity.getQualifiedName());
			metaObject.setSuperName(modelEntity.getGeneralization().getGeneralization());
			metaObject.setPersistable(modelEntity.getGeneralization().getPersistable());
			metaObject.setModelEntity(modelEntity);
			metaObject.setModuleName(modelEntity.getModule().getName());
			
			for (ModelAttribute modelAttribute : modelEntity.getAttributes())
			{
				MetaPrimitive metaPrimitive = new MetaPrimitive();
				metaPrimitive.setModelGUID(modelAttribute.getDataStorageGuid());
				
				ModelValueType attributeValue = modelAttribute.getValue();
				// Any value that is not a ModelStoredValue is cast to ModelCalculatedValue. A
				// calculated attribute becomes virtual and keeps the name of the microflow that
				// computes it, while a stored one keeps its default value string.
				if (attributeValue instanceof ModelStoredValue) 
				{
					ModelStoredValue modelStoredValue = (ModelStoredValue) attributeValue;
					metaPrimitive.setDefaultValue(modelStoredValue.getDefaultValue());
					metaPrimitive.setVirtual(false);
				}
				else
				{
					ModelCalculatedValue modelCalculatedValue = (ModelCalculatedValue) attributeValue;
					metaPrimitive.setVirtualActionName(modelCalculatedValue.getMicroflow());
					metaPrimitive.setVirtual(true);
				}
				
				// Default length; string attributes set their own length below
				metaPrimitive.setLength(200);
				metaPrimitive.setName(modelAttribute.getName());
				metaPrimitive.setParent(metaObject);
				
				ModelAttributeType attributeType = modelAttribute.getType();
				// Maps each model attribute type to a primitive type. DateTime attributes also
				// copy the localize flag, and string attributes replace the default length of 200
				// with their own length. An attribute whose type matches none of these branches is
				// added without a primitive type being set.
				if (attributeType instanceof ModelAutoNumberAttributeType)
				{
					metaPrimitive.setType(PrimitiveType.AutoNumber);
				}
				else if (attributeType instanceof ModelBinaryAttributeType)
				{
					metaPrimitive.setType(PrimitiveType.Binary);
				}
				else if (attributeType instanceof ModelBooleanAttributeType)
				{
					metaPrimitive.setType(PrimitiveType.Boolean);
				}
				else if (attributeType instanceof ModelCurrencyAttributeType)
				{
					metaPrimitive.setType(PrimitiveType.Currency);					
				}
				else if (attributeType instanceof ModelDateTimeAttributeType)
				{
					metaPrimitive.setType(PrimitiveType.DateTime);
					ModelDateTimeAttributeType modelDateTimeAttributeType = (ModelDateTimeAttributeType) attributeType;
					metaPrimitive.setLocalizeDate(modelDateTimeAttributeType.getLocalizeDate());
				}
				else if (attributeType instanceof ModelEnumerationAttributeType)
				{
					metaPrimitive.setType(PrimitiveType.Enum);
					ModelEnumerationAttributeType modelEnumerationAttributeType = (ModelEnumerationAttributeType) attributeType;
					String qualifiedName = modelEnumerationAttributeType.getEnumeration();
					// An empty enumeration name leaves the primitive without an enumeration. A
					// name that is missing from enumerationsByName also yields null through the
					// map lookup.
					if (!qualifiedName.isEmpty()) 
					{
						metaPrimitive.setEnumeration(this.enumerationsByName.get(qualifiedName));
					}
				}
				else if (attributeType instanceof ModelFloatAttributeType)
				{
					metaPrimitive.setType(PrimitiveType.Float);
				}
				else if (attributeType instanceof ModelDecimalAttributeType)
				{
					metaPrimitive.setType(PrimitiveType.Decimal);
				}
				else if (attributeType instanceof ModelIntegerAttributeType)
				{
					metaPrimitive.setType(PrimitiveType.Integer);
				}
				else if (attributeType instanceof ModelLongAttributeType)
				{
					metaPrimitive.setType(PrimitiveType.Long);
				}
				else if (attributeType instanceof ModelStringAttributeType)
				{
					metaPrimitive.setType(PrimitiveType.String);
					ModelStringAttributeType modelStringAttributeType = (ModelStringAttributeType) attributeType;
					metaPrimitive.setLength(modelStringAttributeType.getLength());
				}
				else if (attributeType instanceof ModelHashedStringAttributeType)
				{
					metaPrimitive.setType(PrimitiveType.HashString);
				}
				
				metaObject.addDeclaredPrimitive(metaPrimitive);
			}
			
			// System entities are kept in a second map as well, so that
			// initializeObjectInstances() can create them first. Every entity, System or not, ends
			// up in metaObjectsByName.
			if (metaObject.getModuleName().equals("System"))
			{
				systemMetaObjectsByName.put(metaObject.getName(), metaObject);
			}
			
			metaObjectsByName.put(metaObject.getName(), metaObject);
		}
	}
	
	/**
	 * Adds the system associations System.owner and System.changedBy to the associations list and the
	 * createdDate and changedDate attributes to the top-level meta objects that have them
	 */
	private void initializeDefaultAttributes()
	{
		// Only top-level objects are handled, meaning those with a null or empty super name. Sub
		// objects receive these members later through inheritance, since
		// initializeMetaObjectsInheritance() copies the declared primitives and associations of
		// every super object.
		for (MetaObject metaObject : metaObjectsByName.values())
		{
			String superName = metaObject.getSuperName();
			boolean isTopLevelObject = superName == null || superName.equals("");
			if (isTopLevelObject)
			{
				if (metaObject.hasOwnerAttr())
				{
					MetaAssociation associationOwner = new MetaAssociation();
					// The GUID is derived from the fixed association name and the owning entity's
					// data storage GUID, so each top-level entity gets its own System.owner GUID.
					// The child side is System.User looked up by name, and the result is null if
					// that entity is absent.
					associationOwner.setModelGUID(NameSpaceUUID.nameUUIDFromString("System.owner", metaObject.getModelEntity().getDataStorageGuid()));
					associationOwner.setParent(metaObject);
					associationOwner.setChild(metaObjectsByName.get("System.User"));
					associationOwner.setName("System.owner");
					associationOwner.setType(AssociationType.REFERENCE);
					associationOwner.setOwner(AssociationOwner.DEFAULT);
					associationOwner.setDeleteBehaviourChild(DeleteBehaviourChild.DELETECHILDBUTKEEPPARENTS);
					associationOwner.setDeleteBehaviourParent(DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS);
					// No payload for delete behavior
					associationOwner.setI18NDeleteBehaviourChildMessageKey("");
					associationOwner.setI18NDeleteBehaviourParentMessageKey("");
					
					// The association is added only to the list, not to associationsMap. The
					// second loop in initializeAssociations() still registers it on its parent and
					// child, but getMetaAssociation() will not find it by name.
					associations.add(associationOwner);
				}
				
				if (metaObject.hasChangedByAttr()) 
				{
					MetaAssociation changedByAssociation = new MetaAssociation();
					changedByAssociation.setModelGUID(NameSpaceUUID.nameUUIDFromString("System.changedBy", metaObject.getModelEntity().getDataStorageGuid()));
					changedByAssociation.setParent(metaObject);
					changedByAssociation.setChild(metaObjectsByName.get("System.User"));
					changedByAssociation.setName("System.changedBy");
					changedByAssociation.setType(AssociationType.REFERENCE);
					changedByAssociation.setOwner(AssociationOwner.DEFAULT);
					changedByAssociation.setDeleteBehaviourChild(DeleteBehaviourChild.DELETECHILDBUTKEEPPARENTS);
					changedByAssociation.setDeleteBehaviourParent(DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS);
					// No payload for delete behavior
					changedByAssociation.setI18NDeleteBehaviourChildMessageKey("");
					changedByAssociation.setI18NDeleteBehaviourParentMessageKey("");
					
					associations.add(changedByAssociation);
				}
				
				if (metaObject.hasChangedDateAttr()) 
				{
					MetaPrimitive changedDatePrimitive = new MetaPrimitive();
					// The date primitive gets an empty default value. In createPrimitive() that
					// empty value skips date parsing and falls through to
					// parseInitialValueFromString("").
					changedDatePrimitive.setModelGUID(NameSpaceUUID.nameUUIDFromString("changedDate", metaObject.getModelEntity().getDataStorageGuid()));
					changedDatePrimitive.setLocalizeDate(true);
					changedDatePrimitive.setParent(metaObject);
					changedDatePrimitive.setName("changedDate");
					changedDatePrimitive.setType(PrimitiveType.DateTime);
					changedDatePrimitive.setVirtual(false);
					changedDatePrimitive.setDefaultValue("");
					
					metaObject.addDeclaredPrimitive(changedDatePrimitive);
				}

				if (metaObject.hasCreatedDateAttr())
				{
					MetaPrimitive createdDatePrimitive = new MetaPrimitive();
					createdDatePrimitive.setModelGUID(NameSpaceUUID.nameUUIDFromString("createdDate", metaObject.getModelEntity().getDataStorageGuid()));
					createdDatePrimitive.setLocalizeDate(true);
					createdDatePrimitive.setParent(metaObject);
					createdDatePrimitive.setName("createdDate");
					createdDatePrimitive.setType(PrimitiveType.DateTime);
					createdDatePrimitive.setVirtual(false);
					createdDatePrimitive.setDefaultValue("");
					
					metaObject.addDeclaredPrimitive(createdDatePrimitive);
				}
			}
		}
	}	
	
	/**
	 * Initializes the indexes of the metaobjects 
	 */
	private void initializeIndices()
	{
		// Looks up each meta object's entity by qualified name. This relies on
		// initializeMetaObjects() having used the same qualified names as keys, so every meta
		// object has a matching entity.
		Map<String,ModelEntity> modelEntities = this.componentModelStore.getModelEntities();
				
		for (MetaObject metaObject : this.metaObjectsByName.values())
		{
			ModelEntity modelEntity = modelEntities.get(metaObject.getName());
			List<ModelIndex> indices = modelEntity.getIndexes();
			for (ModelIndex index : indices)
			{
				MetaObjectIndex objectIndex = new MetaObjectIndex();
				objectIndex.setModelGUID(index.getDataStorageGuid());
				
				List<ModelIndexedAttribute> indexedAttributes = index.getAttributes();
				
				for (ModelIndexedAttribute modelIndexedAttribute : indexedAttributes)
				{
					// Each indexed attribute is resolved to a primitive of the same object by
					// name. System date columns map to the names that
					// initializeDefaultAttributes() gave them, which is why that step must run
					// first.
					String attributeName = determineAttributeName(modelIndexedAttribute);
					objectIndex.addAttribute(metaObject.getMetaPrimitive(attributeName));
				}
				
				metaObject.addIndex(objectIndex);
			}			
		}
	}

	private String determineAttributeName(ModelIndexedAttribute indexedAttribute)
	{
		// Returns the fixed names used for the system date primitives. For NORMAL it returns the
		// model attribute's own name, and any other type falls out of the switch to the exception
		// below.
		switch (indexedAttribute.getType())
		{
			case CREATEDDATE:
				return "createdDate";
			case CHANGEDDATE:
				return "changedDate";
			case NORMAL:
				return indexedAttribute.getAttribute().getName();
		}

		throw new RuntimeException("Unsupported case statement: " + indexedAttribute.getType());
	}
	
	/**
	 * Associations must be initialized before the inheritance structure is composed of the meta objects
	 */
	private void initializeAssociations()
	{
		// The first loop turns each modeler association into a MetaAssociation, translating owner,
		// type and delete behaviour. An owner or type outside the listed values throws. Delete
		// behaviours outside the listed cases leave the meta association's setting untouched.
		for (ModelAssociation modelerAssociation : this.componentModelStore.getModelerAssociations().values()) 
		{
			MetaAssociation metaAssociation = new MetaAssociation();
			
			metaAssociation.setModelGUID(modelerAssociation.getDataStorageGuid());
			metaAssociation.setChild(metaObjectsByName.get(modelerAssociation.getChild().getQualifiedName()));
			metaAssociation.setName(modelerAssociation.getQualifiedName());
			
			switch (modelerAssociation.getOwner()) 
			{
				case DEFAULT:
					metaAssociation.setOwner(AssociationOwner.DEFAULT);
					break;
					
				case BOTH:
					metaAssociation.setOwner(AssociationOwner.BOTH);
					break;
					
				default:
					throw new CoreRuntimeException("Unknown owner type '" + modelerAssociation.getOwner() + "' for association '" + modelerAssociation.getQualifiedName() + "'");
			}
			
			switch (modelerAssociation.getType()) 
			{
				case REFERENCE:
					metaAssociation.setType(AssociationType.REFERENCE);
					break;
					
				case REFERENCESET:
					metaAssociation.setType(AssociationType.REFERENCESET);
					break;
					
				default:
					throw new CoreRuntimeException("Unknown association type '" + modelerAssociation.getType() + "' for association '" + modelerAssociation.getQualifiedName() + "'");
			}
			
			metaAssociation.setParent(metaObjectsByName.get(modelerAssociation.getParent().getQualifiedName()));
			
			switch (modelerAssociation.getDeleteBehavior().getChildDeleteBehavior())
			{
				case DELETEMEANDREFERENCES:
					metaAssociation.setDeleteBehaviourChild(DeleteBehaviourChild.DELETECHILDANDPARENTSASWELL);
					break;
					
				case DELETEMEBUTKEEPREFERENCES:
					metaAssociation.setDeleteBehaviourChild(DeleteBehaviourChild.DELETECHILDBUTKEEPPARENTS);
					break;
					
				// Only the "delete only if no references" behaviours carry a message key: the id
				// of the configured error message turned into a string. It is presumably shown
				// when a delete is refused.
				case DELETEMEIFNOREFERENCES:
					metaAssociation.setDeleteBehaviourChild(DeleteBehaviourChild.DELETECHILDONLYIFITHASNOPARENTS);
					
					metaAssociation.setI18NDeleteBehaviourChildMessageKey(String.valueOf(modelerAssociation.getDeleteBehavior().getChildErrorMessage().getId()));
					break;
					
				default:
					break;
			}
			
			switch (modelerAssociation.getDeleteBehavior().getParentDeleteBehavior())
			{
				case DELETEMEANDREFERENCES:
					metaAssociation.setDeleteBehaviourParent(DeleteBehaviourParent.DELETEPARENTANDCHILDSASWELL);
					break;
					
				case DELETEMEBUTKEEPREFERENCES:
					metaAssociation.setDeleteBehaviourParent(DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS);
					break;
					
				case DELETEMEIFNOREFERENCES:
					metaAssociation.setDeleteBehaviourParent(DeleteBehaviourParent.DELETEPARENTONLYIFITHASNOCHILDS);
					
					metaAssociation.setI18NDeleteBehaviourParentMessageKey(String.valueOf(modelerAssociation.getDeleteBehavior().getParentErrorMessage().getId()));
					break;
					
				default:
					break;
			}
			associations.add(metaAssociation);
			associationsMap.put(metaAssociation.getName(), metaAssociation);
		}
		
		// The second loop runs over every association, including the System.owner and
		// System.changedBy ones added earlier. It records each association under its parent's name
		// and its child's name, and declares it on both meta objects. Parent lists are built
		// incrementally: a missing entry starts a new list, and the list is stored back after each
		// addition.
		for (MetaAssociation metaAssociation : associations) 
		{
			List<MetaAssociation> parentList = associationsParentChild.get(metaAssociation.getParent().getName());
			if (parentList == null)
				parentList = new ArrayList<MetaAssociation>();
			parentList.add(metaAssociation);
			metaAssociation.getParent().addDeclaredMetaAssociationParent(metaAssociation);
			associationsParentChild.put(metaAssociation.getParent().getName(), parentList);
			
			List<MetaAssociation> childList = associationsChildParent.get(metaAssociation.getChild().getName());
			if (childList == null)
				childList = new ArrayList<MetaAssociation>();
			childList.add(metaAssociation);
			metaAssociation.getChild().addDeclaredMetaAssociationChild(metaAssociation);
			
			// In case of default, the user of the association can only retrieve one side (the parent side)
			// In case of both, the user of the association can retrieve from the parent and the child side
			if (metaAssociation.getOwner() == AssociationOwner.BOTH) {
				// A BOTH association is also declared as a parent association on the child. That
				// makes it appear in the child's getMetaAssociationsParent(), so it is inherited
				// and given access rights from that side as well.
				metaAssociation.getChild().addDeclaredMetaAssociationParent(metaAssociation);
			}
			
			associationsChildParent.put(metaAssociation.getChild().getName(), childList);
		}
	}
	
	/**
	 * Initialize inheritance should be done after the initialization of all the attributes of the meta objects
	 */
	private void initializeMetaObjectsInheritance()
	{
		// Super names must be complete before sub names are built, because initializeSubNames()
		// reads this.superNames for every object.
		initializeSuperNames();
		initializeSubNames();
		
		for (MetaObject metaObject : this.metaObjectsByName.values())
		{
			// Copies the declared primitives, associations and data validations of every ancestor
			// into each object. getSuperObjects() holds the whole chain, so an object two levels
			// below a parent gets the parent's members as well.
			for (MetaObject superObject : metaObject.getSuperObjects())
			{
				for (MetaPrimitive metaPrimitive : superObject.getDeclaredMetaPrimitives())
				{
					metaObject.addPrimitive(metaPrimitive);
				}
				
				for (MetaAssociation metaAssociationChild : superObject.getDeclaredMetaAssociationsChild())
				{
					metaObject.addMetaAssociationChild(metaAssociationChild);
				}
				
				for (MetaAssociation metaAssociationParent : superObject.getDeclaredMetaAssociationsParent())
				{
					metaObject.addMetaAssociationParent(metaAssociationParent);
				}
				
				for(DataValidation dataValidation : superObject.getDataValidations())
				{
					metaObject.addDataValidation(dataValidation);
				}
			}			
		}
	}
	
	private void initializeSuperNames() {
		for (MetaObject metaObject : this.metaObjectsByName.values()) {
			List<String> superNames = new ArrayList<String>();
			List<MetaObject> superObjects = new ArrayList<MetaObject>();
			
			String superName = metaObject.getSuperName();
			// Walks the generalization chain until the super name is empty or unknown. For
			// example, if A extends B and B extends C, A gets [B, C], B gets [C] and C gets []. A
			// super name with no meta object ends the walk without being recorded.
			while (superName != null && !"".equals(superName)) {
				MetaObject superMetaObject = this.metaObjectsByName.get(superName);
				if (superMetaObject != null) {
					superNames.add(superName);
					superObjects.add(superMetaObject);
					superName = superMetaObject.getSuperName();
				} else {
					break;
				}
			}
			
			this.superNames.put(metaObject.getName(), superNames);
			metaObject.setSuperObjects(superObjects);
			if (superObjects.size() > 0) {
				// The direct super object is the first entry of the chain. Top-level objects keep
				// whatever setSuperObject default MetaObject has.
				metaObject.setSuperObject(superObjects.get(0));
			}
		}
	}
	
	private void initializeSubNames() {
		for (MetaObject metaObject : this.metaObjectsByName.values()) {
			List<String> subNames = new ArrayList<String>();
			List<MetaObject> subObjects = new ArrayList<MetaObject>();
			
			// Compares every pair of objects, so the cost grows with the square of the entity
			// count. With A extends B extends C, C's sub names are A and B. Every name has an
			// entry in superNames, so the lookup never returns null here.
			for (MetaObject otherMetaObject : this.metaObjectsByName.values()) {
				if (this.superNames.get(otherMetaObject.getName()).contains(metaObject.getName())) {
					subNames.add(otherMetaObject.getName());
					subObjects.add(otherMetaObject);
				}
			}
			
			this.subNames.put(metaObject.getName(), subNames);
			metaObject.setSubObjects(subObjects);
		}
	}

	private void initializeDataValidation()
	{
		for (Map.Entry<String, MetaObject> entry : metaObjectsByName.entrySet())
		{
			ModelEntity modelEntity = this.componentModelStore.getModelEntities().get(entry.getKey());
			MetaObject metaObject = entry.getValue();

			// Add data validations of superobjects as well
			ModelEntity currentEntity = modelEntity;
			// Collects the validation rules of the entity and of each ancestor by following
			// generalization names through the model store. The loop ends when the lookup for a
			// super name, including an empty one, returns null. Each rule becomes a DataValidation
			// attached to this meta object.
			while (currentEntity != null)
			{
				List<ModelValidationRule> validationRules = currentEntity.getValidationRules();
				for (ModelValidationRule validationRule : validationRules)
				{
					DataValidation dataValidation = null;
	
					Object ruleInfo = validationRule.getRuleInfo();
					if (ruleInfo instanceof ModelEqualsToRuleInfo)
					{
						ModelEqualsToRuleInfo modelAttributeEqualsRuleInfo = (ModelEqualsToRuleInfo)ruleInfo;
						dataValidation = new EqualsToValidation();
						EqualsToValidation equalsToValidation = (EqualsToValidation)dataValidation;
						equalsToValidation.setEqualsToAttributeAsString(modelAttributeEqualsRuleInfo.getEqualsToAttribute());
						equalsToValidation.setEqualsToValue(modelAttributeEqualsRuleInfo.getEqualsToValue());
						equalsToValidation.setUseValue(modelAttributeEqualsRuleInfo.getUseValue());
					}
					else if (ruleInfo instanceof ModelMaxLengthRuleInfo)
					{
						ModelMaxLengthRuleInfo modelMaxLengthRuleInfo = (ModelMaxLengthRuleInfo)ruleInfo;
						dataValidation = new LengthValidation();
						LengthValidation lengthValidation = (LengthValidation)dataValidation;
						lengthValidation.setMaxLength(modelMaxLengthRuleInfo.getMaxLength());
					}
					else if (ruleInfo instanceof ModelRangeRuleInfo)
					{
						ModelRangeRuleInfo modelRangeRuleInfo = (ModelRangeRuleInfo)ruleInfo;
						dataValidation = new RangeValidation();
						RangeValidation rangeValidation = (RangeValidation)dataValidation;
						rangeValidation.setMaxValue(modelRangeRuleInfo.getMaxValue());
						rangeValidation.setMinValue(modelRangeRuleInfo.getMinValue());
						rangeValidation.setUseMaxValue(modelRangeRuleInfo.getUseMaxValue());
						rangeValidation.setUseMinValue(modelRangeRuleInfo.getUseMinValue());
						rangeValidation.setRangeType(modelRangeRuleInfo.getTypeOfRange());
						rangeValidation.setMinAttributeAsString(modelRangeRuleInfo.getMinAttribute());
						rangeValidation.setMaxAttributeAsString(modelRangeRuleInfo.getMaxAttribute());
					}
					else if (ruleInfo instanceof ModelRegExRuleInfo)
					{
						ModelRegExRuleInfo modelRegExRuleInfo = (ModelRegExRuleInfo)ruleInfo;
						dataValidation = new RegExValidation();
						RegExValidation regExValidation = (RegExValidation)dataValidation;
						// The rule refers to a stored regular expression by name; the pattern text
						// is fetched from the component store's regex map.
						ModelRegularExpression storedRegEx = this.componentModelStore.getRegexs().get(modelRegExRuleInfo.getRegularExpression());
						regExValidation.setRegexExpression(storedRegEx.getRegEx());
					}
					else if (ruleInfo instanceof ModelRequiredRuleInfo)
					{
						dataValidation = new RequiredValidation();
					}
					else if (ruleInfo instanceof ModelUniqueRuleInfo)
					{
						dataValidation = new UniqueValidation();
					}
					else
					{
						// A rule-info type that none of the branches recognises stops
						// initialization with this exception.
						throw new RuntimeException("Specified data validation rule not supported: "+ruleInfo.getClass().getName());
					}
					
					dataValidation.setI18NMessageKey(String.valueOf(validationRule.getErrorMessage().getId()));
					dataValidation.setMetaObject(metaObject);
					// The rule's attribute is a qualified path. Only the text after its last dot
					// is used to find the primitive, so "Shop.Order.total" resolves to the
					// primitive "total".
					dataValidation.setMetaPrimitive(metaObject.getMetaPrimitive(StringUtils.substringAfterLast(validationRule.getAttribute(), ".")));
					metaObject.addDataValidation(dataValidation);
				}
				
				currentEntity = this.componentModelStore.getModelEntities().get(currentEntity.getGeneralization().getGeneralization());
			}
		}
	}
	
	
	private void initializeSecurity() 
	{
		for (Map.Entry<String, MetaObject> entry : metaObjectsByName.entrySet())
		{
			ModelEntity modelEntity = this.componentModelStore.getModelEntities().get(entry.getKey());
			MetaObject metaObject = entry.getValue();
			List<ModelAccessRule> modelAccessRules = modelEntity.getAccessRules();
			
			// Under CHECKEVERYTHING the modeled access rules are used. User entities also get self
			// rules and user manager rules. Any other security level gives each object a single
			// rule that grants everything.
			if (this.security.getSecurityLevel() == ModelSecurityLevel.CHECKEVERYTHING)
			{
                this.addMetaobjectAccesses(metaObject, modelAccessRules);
                
				if (metaObject.isUser())
				{
                    // Entities that count as users, other than System.User itself, get a copy of
                    // System.User's first access rule with the self read and write permissions. If
                    // System.User has no access rules, get(0) throws.
                    if (!"System.User".equals(metaObject.getName()))
					{
						ModelEntity modelUserEntity = this.componentModelStore.getModelEntities().get("System.User");
						List<ModelAccessRule> modelUserAccessRules = modelUserEntity.getAccessRules();
						// Use the first access rule of System.User
						ModelAccessRule modelUserRule = modelUserAccessRules.get(0);
						MetaObjectAccess metaObjectAccess = new MetaObjectAccess(
								modelUserRule.getId(),
								modelUserRule.getAllowCreate(),
								modelUserRule.getAllowDelete(),
								modelUserRule.getXPathConstraint(),
								modelUserRule.getAllowedUserRoles());
						
						this.addSystemRights(metaObject, metaObjectAccess);
						this.addUserSecurity(metaObjectAccess, false);
						metaObject.addMetaObjectAccess(metaObjectAccess);
						
					}
					this.addUserManagerAccessRights(metaObject);
				}
						
			}
			else {
				this.addFullObjectAccess(metaObject);
			}
		}

		// The second pass works only on objects without sub objects. It collects their own rules
		// plus those of every super object, found by following getSuperObject() until it returns
		// null.
		for (MetaObject metaObject : metaObjectsByName.values())
		{
			// Only objects without sub-objects are handled; their rights are combined with those of their super objects
			if (metaObject.getSubObjects().size() > 0)
			{
				continue;
			}

			List<MetaObjectAccess> metaObjectAccesses = new ArrayList<MetaObjectAccess>(metaObject.getMetaObjectAccesses());

			// Add the object accesses of all super objects
			MetaObject superMetaObject = metaObject;
			while ((superMetaObject = superMetaObject.getSuperObject()) != null)
			{
				metaObjectAccesses.addAll(superMetaObject.getMetaObjectAccesses());
			}

			// Only check access rules that have a constraint set
			List<MetaObjectAccess> metaObjectAccessesWithXPathConstraints = filterOnConstraints(metaObjectAccesses);

			MxPathASTBuilder mxPathASTBuilder = new MxPathASTBuilder();

			// Compares each rule with every later one, so every pair is checked once: for rules A,
			// B and C the pairs are A-B, A-C and B-C. Rules whose parsed constraints are equal
			// record each other's ids in both directions.
			for (int i = 0; i < metaObjectAccessesWithXPathConstraints.size(); i++)
			{
				MetaObjectAccess access = metaObjectAccessesWithXPathConstraints.get(i);
				MxPathConstraint mxPathConstraint = mxPathASTBuilder.buildMxPathConstraintAST(access.getXpathConstraint());

				// Compare with the other access rules (does not include the current index):
				for (int j = i + 1; j < metaObjectAccessesWithXPathConstraints.size(); j++)
				{
					MetaObjectAccess otherAccess = metaObjectAccessesWithXPathConstraints.get(j);

					// When there are two access rules with the same constraint, make the rules aware of each other:
					if (mxPathASTBuilder.buildMxPathConstraintAST(otherAccess.getXpathConstraint()).equals(mxPathConstraint))
					{
						access.addMetaObjectAccessWithSameXPathConstraint(otherAccess.getId());
						otherAccess.addMetaObjectAccessWithSameXPathConstraint(access.getId());
					}
				}
			}
		}
	}
	
	/**
	 * Takes member access from the row's columns. The column name is tried first as the bare
	 * member name and then prefixed with the row's specific table name. A system session keeps
	 * whatever access the member already has.
	 */
	private void initializeSecurity(IContext context, DataRow datarow, DravivoObjectMember<?> member, boolean resetAccess) 
	{
		String keyName = member.getName();
		if (!datarow.getSchema().hasColumn(keyName))
		{
			keyName = datarow.getSpecificTableName() + "." + keyName;
		}
		
		if (!member.isVirtual() && datarow.getSchema().hasColumn(keyName))
		{
			if (!context.getSession().isSystemSession())
			{
				// When resetAccess is true, as from addToInstance(), existing access is
				// overridden. When it is false, as from getInstance(context, DataRow), it is set
				// for the first time.
				if (resetAccess) {
					member.overrideReadAccess(context, datarow.hasReadAccess(datarow.getColumnIndex(keyName)));
					member.overrideWriteAccess(context, datarow.hasWriteAccess(datarow.getColumnIndex(keyName)));
					
				} else {
					member.setReadAccess(context, datarow.hasReadAccess(datarow.getColumnIndex(keyName)));
					member.setWriteAccess(context, datarow.hasWriteAccess(datarow.getColumnIndex(keyName)));
				}
			}
		}
		else
		{
			// Virtual members and members without a column fall back to the object-level rules
			// carried by the row, but only on first setup. A reset leaves these members unchanged.
			if (!resetAccess) {
				this.setMemberAccess(context, member, datarow.getMetaObjectAccessList());
			}
		}
	}
	
	private List<MetaObjectAccess> filterOnConstraints(List<MetaObjectAccess> metaObjectAccesses)
	{
		List<MetaObjectAccess> filter = Lists.newArrayListWithCapacity(metaObjectAccesses.size());
		for (MetaObjectAccess access : metaObjectAccesses)
		{
			// Keeps only rules whose constraint is not null, empty or whitespace, in their
			// original order. An empty input returns an empty list.
			if (StringUtils.isNotBlank(access.getXpathConstraint()))
			{
				filter.add(access);
			}
		}
		return filter;
	}
	
	private void addMetaobjectAccesses(MetaObject metaObject, List<ModelAccessRule> modelAccessRules)
	{
		for (ModelAccessRule modelAccessRule : modelAccessRules)
		{
			MetaObjectAccess metaObjectAccess = new MetaObjectAccess(
					modelAccessRule.getId(),
					modelAccessRule.getAllowCreate(),
					modelAccessRule.getAllowDelete(),
					modelAccessRule.getXPathConstraint(),
					modelAccessRule.getAllowedUserRoles());
			
			this.addSystemRights(metaObject, metaObjectAccess);
			// System.User rules get the fixed self permission lists instead of the modeled
			// per-member rights. Every other entity gets rights member by member.
			if (metaObject.getName().equals("System.User")) {
				
				this.addUserSecurity(metaObjectAccess, false);
			}
			else 
			{
				for (ModelMemberAccess modelMemberAccess : modelAccessRule.getMemberAccesses())
				{
					// A member access names either an attribute path, reduced to the attribute
					// name, or an association, which is used when the attribute is the empty
					// string.
					String memberName = (!("".equals(modelMemberAccess.getAttribute()))) ? Paths.getAttributeName(modelMemberAccess.getAttribute()) : modelMemberAccess.getAssociation();
					
					// READONLY grants read, and READWRITE grants read and write. Any other rights
					// value adds nothing, so the member is not readable through this rule.
					if (modelMemberAccess.getAccessRights() == ModelMemberAccessRights.READONLY)
					{
						metaObjectAccess.addReadAccessMember(memberName);
					}
					else if (modelMemberAccess.getAccessRights() == ModelMemberAccessRights.READWRITE)
					{
						metaObjectAccess.addReadAccessMember(memberName);
						metaObjectAccess.addWriteAccessMember(memberName);
					}
				}
			}
			
			metaObject.addMetaObjectAccess(metaObjectAccess);
		}
	}
	
	private void addFullObjectAccess(MetaObject metaObject) 
	{
		// The full access rule gets a random id, allows create and delete, has an empty
		// constraint, and lists every user role name. Read and write are then granted for all
		// primitives and parent-side associations, including inherited ones.
		MetaObjectAccess metaObjectAccess = new MetaObjectAccess(
				UUID.randomUUID(),
				true,
				true,
				"",
				Lists.newArrayList(this.modelProjectStore.getUserRoles().keySet()));
		
		this.addSystemRights(metaObject, metaObjectAccess);
		
		for (MetaPrimitive metaPrimitive : metaObject.getMetaPrimitives())
		{
			metaObjectAccess.addReadAccessMember(metaPrimitive.getName());
			metaObjectAccess.addWriteAccessMember(metaPrimitive.getName());
		}
		
		for (MetaAssociation metaAssociation : metaObject.getMetaAssociationsParent()) {
			metaObjectAccess.addReadAccessMember(metaAssociation.getName());
			metaObjectAccess.addWriteAccessMember(metaAssociation.getName());
		}
		
		metaObject.addMetaObjectAccess(metaObjectAccess);
	}
	
	private void addSystemRights(MetaObject metaObject, MetaObjectAccess metaObjectAccess) 
	{
		// The system members are added as read-only to every rule that goes through here. Write
		// access to them is never granted in this method.
		if (metaObject.hasOwnerAttr())
		{
			metaObjectAccess.addReadAccessMember("System.owner");
		}
		if (metaObject.hasChangedByAttr())
		{
			metaObjectAccess.addReadAccessMember("System.changedBy");
		}
		if (metaObject.hasCreatedDateAttr())
		{
			metaObjectAccess.addReadAccessMember("createdDate");
		}
		if (metaObject.hasChangedDateAttr())
		{
			metaObjectAccess.addReadAccessMember("changedDate");
		}
	}
	
	private void addUserManagerAccessRights(MetaObject metaObject) 
	{
		Map<String,ModelUserRole> userRoles = this.modelProjectStore.getUserRoles();
		List<String> xpathUserRoles = Lists.newArrayList();
		List<String> manageUserRoles = Lists.newArrayList();
		
		// Splits the roles into two groups by their flag. Each non-empty group gets its own rule,
		// which has no create or delete right, carries an XPath constraint on the user's roles,
		// and uses the user manager permission lists.
		for (ModelUserRole modelUserRole : userRoles.values())
		{
			String userRoleName = modelUserRole.getName();
			if (modelUserRole.getManageUsersWithoutRoles())
			{
				manageUserRoles.add(userRoleName);
			}
			else 
			{
				xpathUserRoles.add(userRoleName);
			}
		}
		
		if (xpathUserRoles.size() > 0)
		{
			String userXPathString = "[System.UserRoles/System.UserRole/System.grantableRoles[reversed()]/System.UserRole/System.UserRoles = '[%CurrentUser%]' and not(System.UserRoles/System.UserRole[not(System.grantableRoles[reversed()]/System.UserRole/System.UserRoles = '[%CurrentUser%]')])]";
			
			MetaObjectAccess userManagerAccess = new MetaObjectAccess(UUID.randomUUID(),
																false,	 
																false,	 
																userXPathString,	 
																xpathUserRoles);
			this.addUserSecurity(userManagerAccess, true);
			metaObject.addMetaObjectAccess(userManagerAccess);
		}
		
		if  (manageUserRoles.size() > 0)
		{
			String userXPathString = "[not(System.UserRoles/System.UserRole[not(System.grantableRoles[reversed()]/System.UserRole/System.UserRoles = '[%CurrentUser%]')])]";
			
			MetaObjectAccess userRoleModificationAccess = new MetaObjectAccess(UUID.randomUUID(),
																false,	 
																false,	 
																userXPathString,	 
																manageUserRoles);
			this.addUserSecurity(userRoleModificationAccess, true);
			metaObject.addMetaObjectAccess(userRoleModificationAccess);
		}
	}
	
	private void addUserSecurity(MetaObjectAccess userAccess, boolean additional) 
	{
		// additional=true chooses the user manager read and write lists from UserPermissions.
		// false chooses the self lists that are used for a user's own record.
		for (String user : (additional) ? UserPermissions.userManagerReadAccess : UserPermissions.selfReadAccess)
		{
			userAccess.addReadAccessMember(user);
		}
		for (String user : (additional) ? UserPermissions.userManagerWriteAccess : UserPermissions.selfWriteAccess)
		{
			userAccess.addWriteAccessMember(user);
		}
	}

	/**
	 * Store the object instances
	 */
	private void initializeObjectInstances()
	{
		// initialize instances of System objects before actual model instances
		this.dravivoObjectsByName = new HashMap<>(this.metaObjectsByName.size());
		// Creates one prototype per meta object. System entities come first, and the second loop
		// skips the "System" module, so no name is created twice. getInstance() and
		// getAllDravivoObjects() return clones of these prototypes rather than the prototypes
		// themselves.
		for (MetaObject metaObject : this.systemMetaObjectsByName.values()) {
			String qualifiedName = metaObject.getName();
			DravivoObject dravivoObject = createInstance(metaObject);
			this.dravivoObjectsByName.put(qualifiedName, dravivoObject);
		}
		
		for (MetaObject metaObject : this.metaObjectsByName.values())
		{
			if (metaObject.getModuleName().equals("System")) {
				continue;
			}
			String qualifiedName = metaObject.getName();
			DravivoObject dravivoObject = createInstance(metaObject);
			this.dravivoObjectsByName.put(qualifiedName, dravivoObject);
			
		}
	}
	
	/**
	 * Retrieve a DravivoObject
	 * @param className the class name of the object
	 * @return a cloned object of the DravivoObject based on the class name
	 */
	@Override
	public DravivoObject getInstance(IContext context, String className) throws CoreException
	{
		MetaObject metaObject = this.getMetaObject(className);
		// The create-rights check is skipped in sudo contexts. Otherwise a missing right is logged
		// as a warning and raised as a SecurityRuntimeException before any object is cloned.
		if (!context.isSudo())
		{
			if (!metaObject.hasCreateRights(context))
			{
				String msg = new StringBuilder("User '").append(context.getSession().getUserName()).append("' attempted to create an object of type '").append(metaObject.getName()).append("', but does not have the required permissions").toString();
				component.core().getLogger("Core").warn(msg);
				throw new SecurityRuntimeException(msg);
			}
		}
		DravivoObject dravivoObject = this.dravivoObjectsByName.get(className);
		DravivoObject clonedObject = null;
		try {
			clonedObject = dravivoObject.clone();
			// Clones the prototype so the shared instance is never handed out. Object security is
			// set up only outside system sessions, and the clone is then marked INSTANTIATED.
			if (!context.getSession().isSystemSession())
				clonedObject.initializeSecurity(context);
		} catch (CloneNotSupportedException e) {
			throw new CoreException("Cloning DravivoObject of type '" + className + "' failed", e);
		}
		clonedObject.setState(ObjectState.INSTANTIATED);
		return clonedObject;
	}
	
	/**
	 * Retrieve a DravivoObject which is build with the properties of the given dataRow
	 * @param datarow the datarow needed to create the object
	 * @return a DravivoObject which is build with the properties of the dataRow
	 * @throws CoreException 
	 */
	@Override
	public DravivoObject getInstance(IContext context, DataRow datarow) throws CoreException
	{
		if (datarow == null) 
		{
			throw new IllegalArgumentException("Data row should not be null");
		}
		// The prototype is chosen by the row's specific table name, so a row of a sub entity
		// yields an object of that sub type.
		DravivoObject dravivoObject = this.dravivoObjectsByName.get(datarow.getSpecificTableName());
		
		DravivoObject clonedObject = null;
		try {
			clonedObject = dravivoObject.clone();
		} catch (CloneNotSupportedException e) {
			throw new CoreException("Cloning DravivoObject of type '" + datarow.getSpecificTableName() + "' failed", e);
		}
		
		// Delete rights come from the row's access list unless the context is sudo. Member values
		// are then written through a sudo clone, so member read and write rights do not block
		// filling the object.
		if (!context.isSudo())
		{
			setObjectAccess(clonedObject, datarow.getMetaObjectAccessList());
		}
		
		IContext sudoContext = context.createSudoClone();
		clonedObject.setId((IDravivoIdentifier) datarow.getPrimaryKeyValue());
		
		// If you change this code, always do the same in the other method addToInstance(IContext, DravivoObject, DataRow).
		for (DravivoObjectMember<?> member : clonedObject.getMembers(sudoContext).values()) {
			if (!member.isVirtual()) {
				setMemberValue(sudoContext, clonedObject, datarow, member);
			}
		}
		
		// Per-member access is applied only after every value has been set, and only for non-sudo
		// contexts, using resetAccess=false.
		if (!context.isSudo())
		{
			for (DravivoObjectMember<?> member : clonedObject.getMembers(sudoContext).values()) {
				this.initializeSecurity(context, datarow, member, false);
			}
		}
		
		return clonedObject;
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public DravivoObject setAutoNumbersTokensAndTimeZone(DravivoObject dravivoObject, Context context)
	{
		if (dravivoObject == null)
		{
			throw new IllegalArgumentException("Object should not be null");
		}

		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		String className = dravivoObject.getType();
		MetaObject metaObject = this.metaObjectsByName.get(className);
		// Handles non-virtual primitives only. Auto numbers are fetched through the connection bus
		// with a system context. The first column of the first returned row becomes the member's
		// initial value as a long, and a null value is skipped. Any failure is wrapped in a
		// CoreRuntimeException.
		for (MetaPrimitive metaPrimitive : metaObject.getMetaPrimitives())
		{
			if (metaPrimitive.isVirtual())
			{
				continue;
			}
			if (metaPrimitive.getType().equals(PrimitiveType.AutoNumber))
			{
				try
				{
					GetRequest getRequest = this.component.connectionBus().createAutoNumberNextValueGetRequest(metaPrimitive);
					DataTable dataTable = (DataTable) this.component.connectionBus().doRequest(this.component.createSystemContext(), getRequest).get();
					DataRow autoNumberDataRow = dataTable.getRows().get(0);
					// The value is read by column index, without a column name
					Number autoNumber = (Number)autoNumberDataRow.getValue(null, 0);
					if (autoNumber != null)
					{
						DravivoObjectMember member = (DravivoObjectMember)dravivoObject.getMember(context.createSudoClone(), metaPrimitive.getName());
						member.setInitialValue(autoNumber.longValue());
					}
				}
				catch (Exception e)
				{
					throw new CoreRuntimeException("Failed to retrieve autonumber value for object '" + className + "'", e);
				}
			}
			// Only a default that both starts with "[%" and ends with "%]" counts as a token here.
			// Such defaults were left unset by createPrimitive(), so this is where they get their
			// value. A Calendar result is turned into a Date before it is stored.
			String defaultValue = metaPrimitive.getDefaultValue();
			
			// if the default value contains a token, replace it with the actual value
			if (defaultValue.startsWith("[%") && defaultValue.endsWith("%]"))
			{
				Object valueAfterTokenReplacement = Tokens.resolveTokens(this.component, context, defaultValue);
				if (valueAfterTokenReplacement instanceof Calendar) {
					// map Calendar to Date
					valueAfterTokenReplacement = ((Calendar)valueAfterTokenReplacement).getTime();
				}
				DravivoObjectMember datemember = (DravivoObjectMember)dravivoObject.getMember(context.createSudoClone(), metaPrimitive.getName());
				datemember.setValue(context.createSudoClone(), valueAfterTokenReplacement, false);
			}
		}
		// Checks the top of the hierarchy, so an entity two levels below System.User also gets a
		// time zone. If there is no default time zone object, System.User_TimeZone is left
		// unchanged.
		MetaObject highestSuperObject = metaObject.getHighestSuperObject();
		// System.User and all entities that inherit from it get the default time zone
		if (highestSuperObject.getName().equals("System.User")) {
			IDravivoObject timeZoneObject = TimeZoneUtil.getDefaultTimeZoneObject(context, this.component);
			if (timeZoneObject != null) {
				DravivoObjectMember timeZoneMember = (DravivoObjectMember)dravivoObject.getMember(context.createSudoClone(), "System.User_TimeZone");
				timeZoneMember.setValue(context.createSudoClone(), timeZoneObject.getId(), false);
			}
		}
		return dravivoObject;
	}
	
	/**
	 * Enriches the DravivoObject with attributes of the DataRow instance. 
	 * @param intoObjectObject into which the attributes of the DataRow object should be added.
	 * @param row DataRow object with attributes
	 * @throws CoreException 
	 */
	@Override
	public void addToInstance(IContext context, DravivoObject intoObjectObject, DataRow row) throws CoreException 
	{
		// Performs the same member filling as getInstance(context, DataRow) on an existing object,
		// with no cloning and no change to delete rights. Security is then re-applied with
		// resetAccess=true, which overrides existing member access.
		if (row == null) 
		{
			throw new IllegalArgumentException("Data row should not be null");
		}
		if (intoObjectObject == null) 
		{
			throw new IllegalArgumentException("Target object should not be null");
		}
	
		// If you change this code, always do the same in the other method getInstance(IContext, DataRow).
		IContext sudoContext = context.createSudoClone();
		for (DravivoObjectMember<?> member : intoObjectObject.getMembers(sudoContext).values()) {
			if (!member.isVirtual()) {
				this.setMemberValue(sudoContext, intoObjectObject, row, member);
			}
		}
		
		if (!context.isSudo())
		{
			for (DravivoObjectMember<?> member : intoObjectObject.getMembers(sudoContext).values()) {
				this.initializeSecurity(context, row, member, true);
			}
		}
	}
	
	/**
	 * Retrieve the object access rights for the given dravivo object and set them on the object and its members.
	 * When the meta object has no access rules with an XPath constraint, the access rules without XPath constraint
	 * are used; otherwise the access rights are retrieved from the data storage.
	 * @param context security context related to the dravivo object
	 * @param dravivoObject dravivo object to which the access rights should be set
	 */
	@Override
	public void retrieveAndSetObjectAccess(IContext context, DravivoObject dravivoObject) 
 	{
		Collection<IMetaObjectAccess> metaObjectAccesses = null;
		// With no XPath rules for the context, the rules without XPath decide access and no
		// request is made. Otherwise only the rights for this object's id are read from storage,
		// and the first row's access list is used.
		if (dravivoObject.getMetaObject().getMetaObjectAccessesWithXPath(context).size() == 0)
		{
			metaObjectAccesses = dravivoObject.getMetaObject().getMetaObjectAccessesWithoutXPath(context);
		}
		else 
		{
			IdentifierGetRequest idRequest = component.connectionBus().createIdentifierGetRequest();
			idRequest.addIdentifier(dravivoObject.getId());
			idRequest.setRetrieveOnlyRights(true);
			
			// Retrieve only the rights of the object from the data storage
			try
			{
				DataTable dataTable = (DataTable) component.connectionBus().doRequest(context, idRequest).get();
				// This expects the rights request to return at least one row. Any failure,
				// including a missing row, is wrapped in a DravivoRuntimeException.
				DataRow dataRow = dataTable.getRows().get(0);
				metaObjectAccesses = dataRow.getMetaObjectAccessList();
			}
			catch (Throwable t)
			{
				throw new DravivoRuntimeException("Object access cannot be retrieved.", t);
			}
		}
		
		setObjectAccess(dravivoObject, metaObjectAccesses);
		// Object delete rights and each member's read and write rights come from the same
		// collection, so they always match the source that was chosen above.
		for (DravivoObjectMember<?> member : dravivoObject.getMembers(context.createSudoClone()).values()) {
			setMemberAccess(context, member, metaObjectAccesses);
		}
 	}

	private void setObjectAccess(DravivoObject dravivoObject, Collection<IMetaObjectAccess> accessRights)
	{
		// A null list means no rules came with the data. In that case deletion is allowed unless
		// the project checks everything.
		if (accessRights != null)
		{
			dravivoObject.setDeleteRights(providesDeleteAccess(accessRights));
		}
		else
		{
			// Without access rights, deleting is allowed unless everything is checked
			dravivoObject.setDeleteRights(this.security.getSecurityLevel() != ModelSecurityLevel.CHECKEVERYTHING);
		}
	}
	
	private void setMemberAccess(IContext context, DravivoObjectMember<?> member, Collection<IMetaObjectAccess> accessRights) 
	{
		// Read and write are decided separately, each by whether any rule in the collection grants
		// it.
		member.setReadAccess(context, providesReadAccess(member.getName(), accessRights));
		member.setWriteAccess(context, providesWriteAccess(member.getName(), accessRights));
	}
	
	private boolean providesReadAccess(String memberName, Collection<IMetaObjectAccess> objectAccesses)
	{
		if (objectAccesses != null)
		{
			// Grants read as soon as any rule allows it, so rules combine as a union. A null or
			// empty collection grants nothing.
			for (IMetaObjectAccess objectAccess : objectAccesses)
			{
				if (objectAccess.providesReadAccess(memberName))
				{
					return true;
				}
			}
		}
		return false;
	}

	private boolean providesWriteAccess(String memberName, Collection<IMetaObjectAccess> objectAccesses)
	{
		if (objectAccesses != null)
		{
			for (IMetaObjectAccess objectAccess : objectAccesses)
			{
				// Grants write as soon as any rule allows it. A null or empty collection returns
				// false.
				if (objectAccess.providesWriteAccess(memberName))
				{
					return true;
				}
			}
		}
		return false;
	}

	private boolean providesDeleteAccess(Collection<IMetaObjectAccess> objectAccesses)
	{
		if (objectAccesses != null)
		{
			for (IMetaObjectAccess objectAccess : objectAccesses)
			{
				// Grants delete as soon as any rule allows it. A null or empty collection returns
				// false.
				if (objectAccess.isAllowDelete())
				{
					return true;
				}
			}
		}
		return false;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void setMemberValue(IContext context, DravivoObject dravivoObject, DataRow row, DravivoObjectMember<?> member)
			throws CoreException
	{
		// Resolves the column the same way as initializeSecurity(): first the bare member name,
		// then the table-prefixed name. For table "Shop.Order" and member "total", "total" is
		// tried first and then "Shop.Order.total". Without either column the member is left
		// untouched.
		String keyName = member.getName();
		
		if (!row.getSchema().hasColumn(keyName))
		{
			keyName = row.getSpecificTableName() + "." + keyName;
		}
		if (row.getSchema().hasColumn(keyName))
		{
			Object value = row.getValue(context, row.getColumnIndex(keyName));
			DravivoObjectMember rawMember = member;
			
			// A DataTable value holds nested rows for associated objects. Each row is turned into
			// an object through getInstance(context, DataRow), and its id, carrying that object,
			// becomes the member value.
			if (value instanceof DataTable)
			{
				DataTable table = (DataTable)value;
				if (member instanceof DravivoObjectReference)
				{
					if (table.getRows().size() > 0) 
					{
						IDravivoObject object = this.getInstance(context, table.getRows().get(0));
						IDravivoIdentifier id = object.getId();
						id.setObject(object);
						rawMember.setInitialValue(id);
						
						// A single reference keeps only the first row. Extra rows are reported as
						// an error and otherwise ignored. An empty table sets value to null, which
						// only affects the value state below.
						if (table.getRows().size() != 1) 
						{
							component.core().getLogger("SchemeManager").error("Only 1 DravivoObject can be stored in a DravivoObjectReference, objecttype: '" + dravivoObject.getType() + "' membername: '" + member.getName() + "'");
						}
					}
					else 
					{
						value = null;
					}
				}
				else if (member instanceof DravivoObjectReferenceSet) 
				{
					List<IDravivoIdentifier> list = new ArrayList<IDravivoIdentifier>();
					for (DataRow singleRow : table.getRows()) 
					{
						IDravivoObject object = this.getInstance(context, singleRow);
						IDravivoIdentifier id = object.getId();
						id.setObject(object);
						list.add(id);
					}
					rawMember.setInitialValue(list);
				}
				else
				{
					throw new CoreException("Cannot set DataTable values for a primitive member ('" + member.getName() + "' of object type '" + dravivoObject.getType() + "')");
				}
			}
			else
			{
				// A plain reference that arrives as a list takes its first id, and an empty list
				// sets nothing. A hashed string is stored as an existing hash. Every other member
				// takes the raw value.
				if (member instanceof DravivoObjectReference)
				{
					if (value instanceof List) 
					{
						List<IDravivoIdentifier> list = (List<IDravivoIdentifier>) value;
						if (list.size() > 0)
						{
							rawMember.setInitialValue(list.get(0));
						}
					}
					else
					{
						rawMember.setInitialValue(value);
					}
				}
				else if (member instanceof DravivoHashStringImpl)
				{
					((DravivoHashStringImpl)member).setInitialHash((String)value);
				}
				else
				{
					rawMember.setInitialValue(value);
				}
				
			}
			
			// A null or empty string value marks the member NOT_SET and anything else marks it
			// SET. An empty nested table therefore counts as NOT_SET.
			if ((value == null || "".equals(value)) && !member.isVirtual())
			{
				member.setMemberValueState(MemberValueState.NOT_SET);
			}
			else
			{
				member.setMemberValueState(MemberValueState.SET);
			}
		}
	}

	private DravivoObject createInstance(MetaObject metaObject)
	{
		if (metaObject == null)
		{
			throw new IllegalArgumentException("Meta object should not be null");
		}
		
		// The same map is passed to the object and then filled by createMembers(), so the object's
		// members are the entries added to it there.
		Map<String, DravivoObjectMember<?>> memberByName = new HashMap<String, DravivoObjectMember<?>>();
		DravivoObject dravivoObject = new DravivoObjectImpl(metaObject, memberByName);
		
		createMembers(metaObject, dravivoObject, memberByName);
		
		// Copy which system attributes the object has
		dravivoObject.setHasOwnerAttribute(metaObject.hasOwnerAttr());
		dravivoObject.setHasChangedByAttribute(metaObject.hasChangedByAttr());
		dravivoObject.setHasChangedDateAttribute(metaObject.hasChangedDateAttr());
		dravivoObject.setHasCreatedDateAttribute(metaObject.hasCreatedDateAttr());
		
		return dravivoObject;
	}
	
	private void createMembers(MetaObject metaObject, DravivoObject dravivoObject, Map<String, DravivoObjectMember<?>> memberByName)
	{
		// Adds primitives, then parent-side associations, then child-side associations, all keyed
		// by name. If a later put uses a name already present, it replaces the earlier member.
		for (MetaPrimitive metaPrimitive : metaObject.getMetaPrimitives())
		{
			DravivoObjectMember<?> objectMember = this.createPrimitive(metaPrimitive, dravivoObject);
			memberByName.put(metaPrimitive.getName(), objectMember);
		}
		
		Iterable<MetaAssociation> metaAssociationParents = metaObject.getMetaAssociationsParent();
		if (metaAssociationParents != null)
		{
			for (MetaAssociation metaAssociation : metaAssociationParents)
			{
				DravivoObjectMember<?> objectMember = this.createAssociationParentChild(metaAssociation, dravivoObject);
				memberByName.put(metaAssociation.getName(), objectMember);
			}
		}
		
		Iterable<MetaAssociation> metaAssociationChildren = metaObject.getMetaAssociationsChild();
		if (metaAssociationChildren != null)
		{
			for (MetaAssociation metaAssociation : metaAssociationChildren)
			{
				DravivoObjectMember<?> objectMember = this.createAssociationChildParent(metaAssociation, dravivoObject);
				// Child-side creation returns null for DEFAULT owner associations, and those get
				// no member on this object.
				if (objectMember != null)
				{
					memberByName.put(metaAssociation.getName(), objectMember);
				}
			}
		}
	}
	
	private DravivoObjectMember<?> createAssociationParentChild(MetaAssociation metaAssociation, DravivoObject dravivoObject)
	{
		DravivoObjectMember<?> objectMember = null;
		if (metaAssociation == null) 
		{
			throw new IllegalArgumentException("Association should not be null");
		}
		if (metaAssociation.getType() == null)
		{
			throw new IllegalArgumentException("Association type should not be null");
		}
		
		switch (metaAssociation.getType()) 
		{
			case REFERENCE:
				// A reference points at the child type and records whether the association is
				// owned by both sides. A reference set receives the component and the whole meta
				// association.
				objectMember = new DravivoObjectReferenceImpl(this.component.core().getLogger("ObjectManagement"), metaAssociation.getName(), metaAssociation.getChild().getName(), (metaAssociation.getOwner() == AssociationOwner.BOTH));
				break;
				
			case REFERENCESET:
				objectMember = new DravivoObjectReferenceSetImpl(this.component, metaAssociation, metaAssociation.getChild().getName());
				break;
				
			default:
				throw new CoreRuntimeException("Unknown association type '" + metaAssociation.getType() + "' for association '" + metaAssociation.getName() + "'");
		}
		
		objectMember.setParentObject(dravivoObject);
		return objectMember;
	}
	 
	private DravivoObjectMember<?> createAssociationChildParent(MetaAssociation metaAssociation, DravivoObject dravivoObject)
	{
		DravivoObjectMember<?> objectMember = null;
		if (metaAssociation == null)
		{
			throw new IllegalArgumentException("Association should not be null");
		}
		if (metaAssociation.getType() == null)
		{
			throw new IllegalArgumentException("Association type should not be null");
		}
		
		AssociationOwner owner = metaAssociation.getOwner();
		// Only BOTH associations get a child-side member, and it points at the parent type. An
		// owner value outside DEFAULT and BOTH throws.
		switch (owner)
		{
			case DEFAULT:
				
				// No member on the child side
				break;
			
			case BOTH:
				
				// Dravivo Objects can retrieve in the parent-child association direction and in the child-parent association direction
				switch (metaAssociation.getType())
				{
					case REFERENCE:
						objectMember = new DravivoObjectReferenceImpl(this.component.core().getLogger("ObjectManagement"), metaAssociation.getName(), metaAssociation.getParent().getName(), (metaAssociation.getOwner() == AssociationOwner.BOTH) ? true : false);
						break;
						
					case REFERENCESET:
						objectMember = new DravivoObjectReferenceSetImpl(this.component, metaAssociation, metaAssociation.getParent().getName());
						break;
						
					default:
						throw new CoreRuntimeException("Unknown association type '" + metaAssociation.getType() + "' for association '" + metaAssociation.getName() + "'");
				}
				break;
				
			default:
				throw new CoreRuntimeException("Unknown owner type '" + metaAssociation.getOwner() + "' for association '" + metaAssociation.getName() + "'");
		}
		if (objectMember != null) {
			objectMember.setParentObject(dravivoObject);
		}
		return objectMember;
	}
	
	private DravivoObjectMember<?> createPrimitive(MetaPrimitive metaPrimitive, DravivoObject dravivoObject)
	{
		DravivoObjectMember<?> membermendixObject = createDravivoObjectMember(metaPrimitive, dravivoObject);
	
		PrimitiveType primitiveType = metaPrimitive.getType();
		String defaultValue = metaPrimitive.getDefaultValue();
		
		// Virtual primitives and defaults containing "[%" get no initial value here; token
		// defaults are resolved later by setAutoNumbersTokensAndTimeZone().
		if (!metaPrimitive.isVirtual() && !defaultValue.contains("[%"))
		{
			// A DateTime default is parsed in UTC according to its length: 19 characters use the
			// pattern with seconds, 16 the one with minutes, and 10 a date only. Any other length
			// leaves the member without an initial value. An empty DateTime default skips this
			// branch and reaches parseInitialValueFromString("").
			if (primitiveType == PrimitiveType.DateTime && !"".equals(defaultValue))
			{
				SimpleDateFormat sdf = null;
				if (defaultValue.length() == 19)
				{
					sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				}
				else if (defaultValue.length() == 16) 
				{
					sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				}
				else if (defaultValue.length() == 10)
				{
					sdf = new SimpleDateFormat("yyyy-MM-dd");
				}
				try
				{
					if (sdf != null)
					{
						sdf.setTimeZone(TimeZoneUtil.getUTCTimeZone());
						Date newInitialValue = sdf.parse(defaultValue);
						((DravivoDateTime)membermendixObject).setInitialValue(newInitialValue);
					}
				}
				catch (ParseException e)
				{
					throw new CoreRuntimeException("Failed to parse date default value '" + defaultValue +  "'", e);
				}
			}

			else if (IMetaPrimitive.PrimitiveType.String.equals(primitiveType) && "".equals(defaultValue))
			{
				// An empty string default is stored as null
				membermendixObject.setInitialValue(null);
			}

			// Binaries don't need parsing
			else if (IMetaPrimitive.PrimitiveType.Binary.equals(primitiveType))
			{
				//All binaries are NULL by default
			}
			else if (IMetaPrimitive.PrimitiveType.HashString.equals(primitiveType) && !"".equals(defaultValue))
			{
				((DravivoHashStringImpl)membermendixObject).setInitialValue(defaultValue);
			}
			else if (!IMetaPrimitive.PrimitiveType.HashString.equals(primitiveType))
			{
				// Covers every remaining type, including Boolean, numbers, enums and non-empty
				// strings. An empty HashString default gets no initial value at all, because this
				// branch excludes HashString.
				membermendixObject.parseInitialValueFromString(defaultValue);
				
			}
		}
		return membermendixObject;
	}
	
	private DravivoObjectMember<?> createDravivoObjectMember(MetaPrimitive metaPrimitive, DravivoObject dravivoObject) 
	{
		// The meta primitive creates the member of its own type; this method only links it to the
		// owning object.
		DravivoObjectMember<?> dravivoObjectMember = metaPrimitive.createDravivoObjectMember();
		dravivoObjectMember.setParentObject(dravivoObject);
		
		return dravivoObjectMember;
	}
	
	@Override
	public boolean isSubClassOf(String superEntityName, String subEntityCandideName)
	{
		if (superEntityName == null)
		{
			throw new IllegalArgumentException("Superclass should not be null");
		}
		
		if (subEntityCandideName == null)
		{
			throw new IllegalArgumentException("Class to check whether it is a subclass of '" + superEntityName + "' should not be null");
		}
		
		boolean result = false;
		
		// An entity counts as a subclass of itself. Otherwise the answer is true only if the
		// candidate's super chain contains the name. An unknown candidate yields false instead of
		// throwing.
		if (subEntityCandideName.equals(superEntityName)) 
		{
			result = true;
		}
		else
		{	
			List<String> superNames = this.superNames.get(subEntityCandideName);
			if (superNames != null && superNames.contains(superEntityName))
			{
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * @param qualifiedName    candidate parent entity
	 * @param entityIdentifier candidate child entity identifier
	 * @return                 true when candidate parent entity is a parent of the entity with the candidate
	 *                         child entity identifier
	 */
	@Override
	public boolean isSubClassOf(String qualifiedName, Short entityIdentifier)
	{
		// Turns the short entity id into a name first, so this throws if
		// registerEntityIdentifiers() has not supplied the id.
		String objectType = this.getObjectType(entityIdentifier);
		return isSubClassOf(qualifiedName, objectType);
	}

	/**
	 * @param entityIdentifier entity identifier
	 * @return                 meta object name for the given entity identifier
	 */
	@Override
	public String getObjectType(Short entityIdentifier)
	{
		// The id is unboxed to compare with zero. Zero is rejected, and any id missing from
		// metaObjectsByEntityId raises a runtime exception.
		if (entityIdentifier == 0) {
			throw new IllegalArgumentException("Entity id should be not zero");
		}
		MetaObject metaObject = metaObjectsByEntityId.get(entityIdentifier);
		if (metaObject == null) {
			throw new CoreRuntimeException("The provided entity id '" + entityIdentifier + "' has no corresponding meta object name");
		}
		return metaObject.getName();
	}

	/**
	 * Returns the names of all super objects for the given object. The first item in the list is the closest super
	 * object.
	 *
	 * @param metaObjectName
	 * @return
	 * @throws CoreException
	 */
	@Override
	public List<String> getSuperNames(String metaObjectName) throws CoreException
	{
		if (metaObjectName == null)
		{
			throw new IllegalArgumentException("Meta object name should not be null");
		}
		// Returns the list stored in the map itself, nearest super object first. An unknown name
		// raises the checked CoreException.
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
		// Returns the stored list of every descendant, not only direct subs. Unlike
		// getSuperNames(), an unknown name raises an unchecked exception.
		List<String> subNames = this.subNames.get(metaObjectName);
		if (subNames == null) {
			throw new CoreRuntimeException("The given meta object name is not valid, no object is registered with the type '" + metaObjectName + "'");
		}
		return subNames;
	}
	
	/**
	 * Returns the meta object with the given name
	 * @param name is the meta object name 
	 * @return MetaObject instance associated with the meta object's name
	 */
	@Override
	public MetaObject getMetaObject(String name)
	{
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("Meta object name should not be null or empty");
		}
		
		MetaObject metaObject = this.metaObjectsByName.get(name);
		if (metaObject == null) {
			throw new CoreRuntimeException("'" + name + "' is not a valid entity");
		}
		return metaObject;
	}
	
	@Override
	public IMetaPrimitive getMetaPrimitive(String name){
		
		// Expects at least three dot-separated parts. For "Shop.Order.total" the entity is
		// "Shop.Order" and the attribute is "total". Parts after the third are ignored, and fewer
		// than three parts make the list access throw.
		List<String> namesList = Arrays.asList(name.split("\\."));
		// get the first part of the entity name
		String entityName = namesList.get(0);
		// get the second part of the entity name
		entityName += "." + namesList.get(1);
		// get the attribute name
		String attributeName = namesList.get(2);
		
		IMetaObject metaObject = getMetaObject(entityName);
		
		IMetaPrimitive metaPrimitive = metaObject.getMetaPrimitive(attributeName);
		
		return metaPrimitive;
	}

	/**
	 * This method is used to iterate over all meta objects
	 */
	@Override
	public Iterable<?> getMetaObjects()
	{		
		// Returns the live values view of the map, so callers see every meta object registered by
		// initialize().
		return this.metaObjectsByName.values();
	}
	
	/**
	 * This method is used to iterate over all meta associations
	 */
	@Override
	public Iterable<?> getMetaAssociations()
	{
		// The list also holds the System.owner and System.changedBy associations, which
		// getMetaAssociation() cannot find by name.
		return this.associations;
	}
	
	/**
	 * Provides retrieval by name for an MetaAssociation instance.
	 * 
	 * @param name The full qualified name of the association.
	 * @return The MetaAssociation instance.
	 */
	@Override
	public MetaAssociation getMetaAssociation(String name)
	{
		// Returns null for an unknown name rather than throwing.
		MetaAssociation association = this.associationsMap.get(name);
		return association;
	}
	
	/**
	 * Provides retrieval by name for an IMetaEnumeration instance.
	 * 
	 * @param name The full qualified name of the enumeration.
	 * @return The IMetaEnumeration instance.
	 */
	@Override
	public IMetaEnumeration getEnumeration(String name) {
		IMetaEnumeration enumeration = this.enumerationsByName.get(name);
		return enumeration;
	}
	
	/**
	 * This method returns clones of all DravivoObjects of the model
	 * @return Iterable<IDravivoObject> with clones of all model objects
	 */
	@Override
	public Iterable<IDravivoObject> getAllDravivoObjects()
	{
		// Each call gives fresh clones of the prototypes. A clone that fails is logged and left
		// out, so the result can be shorter than the number of entities.
		List<IDravivoObject> out = new ArrayList<IDravivoObject>(this.dravivoObjectsByName.size());
		for (DravivoObject dravivoObject : this.dravivoObjectsByName.values()) {
			try {
				out.add(dravivoObject.clone());
			} catch (CloneNotSupportedException e) {
				this.component.core().getLogger("SchemeManager").error("Cannot clone DravivoObject: ", e);
			}
		}
		return out;
	}

	@Override
	public void registerEntityIdentifiers(Map<UUID,Short> identifiers)
	{
		for (MetaObject metaObject : this.metaObjectsByName.values())
		{
			// Each meta object takes the short id mapped to its entity's data storage GUID. A GUID
			// missing from the map sets a null id, and metaObjectsByEntityId then stores it under
			// a null key.
			metaObject.setId(identifiers.get(metaObject.getModelEntity().getDataStorageGuid()));
			metaObjectsByEntityId.put(metaObject.getId(), metaObject);
		}
	}
}
