/*
 * Builds an in-memory metamodel from the component's model store and hands out object instances
 * based on it. initialize must run once before the other methods: it turns enumerations, entities
 * and associations into meta objects, adds system members, resolves generalization chains,
 * attaches validations and access rules, and finally builds one prototype object per entity.
 * getInstance and addToInstance clone those prototypes or fill existing objects from data rows
 * returned by the connection bus, and set per-member read and write rights for non-sudo contexts.
 * All lookup maps are filled during initialize, except the entity-id map, which
 * registerEntityIdentifiers fills and which getObjectType needs.
 */
package com.dravivo.core.objectmanagement;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.conf.Tokens;
import com.dravivo.core.conf.UserPermissions;
import com.dravivo.core.log.LogManagerConstants;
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
import com.dravivo.core.objectmanagement.member.internal.DravivoDecimalImpl;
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

public final class SchemeManagerImpl implements SchemeManager {
	private final LocalComponent component;
	private final ProjectModelStore modelProjectStore;

	/**
	 * Keyed by the entity's qualified name; every other map and lookup in this class uses the same
	 * key, including the data row's specific table name when prototypes are looked up.
	 */
	private final Map<String, MetaObject> metaObjectsByName = new HashMap<>();
	/**
	 * Holds only the meta objects whose module is "System", so initializeObjectInstances can build
	 * their prototypes before the others.
	 */
	private final Map<String, MetaObject> systemMetaObjectsByName = new HashMap<>();
	/**
	 * Empty until registerEntityIdentifiers runs; until then getObjectType and the entity-id
	 * overload of isSubClassOf throw for every id.
	 */
	private final Map<Short, MetaObject> metaObjectsByEntityId = Maps.newHashMap();
	private final Map<String, MetaEnumeration> enumerationsByName = Maps.newHashMap();
	/**
	 * Holds only associations read from the model, so getMetaAssociation finds no generated
	 * System.owner or System.changedBy association even though the associations list holds them.
	 */
	private final Map<String, MetaAssociation> associationsMap = new HashMap<>();
	/**
	 * Holds the generated owner and changedBy associations from initializeDefaultAttributes as
	 * well as every modeled association, in the order they were added.
	 */
	private final List<MetaAssociation> associations = new ArrayList<>();
	/**
	 * Keyed by parent entity name, then child entity name in the next map; both are filled by the
	 * second loop of initializeAssociations.
	 */
	private final Map<String, List<MetaAssociation>> associationsParentChild = new HashMap<>();
	private final Map<String, List<MetaAssociation>> associationsChildParent = new HashMap<>();
	/**
	 * Prototype objects, one per entity, keyed like metaObjectsByName; null until
	 * initializeObjectInstances assigns it.
	 */
	private Map<String, DravivoObject> dravivoObjectsByName;

	/**
	 * For each entity, its ancestor names ordered nearest first; subNames holds every descendant,
	 * direct or indirect, and neither list includes the entity itself.
	 */
	private final Map<String, List<String>> superNames = new HashMap<>();
	private final Map<String, List<String>> subNames = new HashMap<>();
	private final ComponentModelStore componentModelStore;
	private final ModelProjectSecurity security;

	/**
	 * Reads both stores and the project security from the component once, so later changes to the
	 * component's stores are not seen by this instance.
	 */
	public SchemeManagerImpl(final LocalComponent component) {
		// Rejects a null component before any store is read; a null project store is rejected only
		// after the component store has been fetched.
		if (component == null) {
			throw new IllegalArgumentException("Model component store must not be null");
		}

		this.modelProjectStore = component.projectStore();
		this.componentModelStore = component.store();

		if (this.modelProjectStore == null) {
			throw new IllegalArgumentException("Model project store must not be null");
		}
		this.security = modelProjectStore.getSecurity();
		this.component = component;
	}

	@Override
	public void initialize() {
		initializeEnumerations();
		initializeMetaObjects();
		initializeDefaultAttributes();
		initializeAssociations();
		initializeMetaObjectsInheritance();
		this.initializeDataValidation();
		this.initializeSecurity();
		initializeObjectInstances();
	}

	private void initializeEnumerations() {
		// Each enumeration value keeps its caption as the string form of the caption's id, not the
		// caption text; enumerations are keyed by qualified name because attributes refer to them
		// that way.
		for (final ModelEnumeration e : componentModelStore.getEnumerations().values()) {
			final MetaEnumeration enumeration = new MetaEnumeration(e.getQualifiedName());
			for (final ModelEnumerationValue value : e.getValues()) {
				enumeration.addEnumerationValue(
					new MetaEnumValue(enumeration, value.getName(), String.valueOf(value.getCaption().getId()),
						value.getImage()));
			}
			enumerationsByName.put(enumeration.getName(), enumeration);
		}
	}

	private void initializeMetaObjects() {
		// Creates one meta object per model entity with only its own declared attributes and
		// indexes; inherited members are added later by initializeMetaObjectsInheritance.
		for (final ModelEntity entity : componentModelStore.getModelEntities().values()) {
			final MetaObject metaObject = new MetaObject(component);
			metaObject.setName(entity.getQualifiedName());
			// The generalization name is what later steps follow to build the ancestor chain; root
			// entities carry a null or empty name.
			metaObject.setSuperName(entity.getMaybeGeneralization().getGeneralization());
			metaObject.setPersistable(entity.getMaybeGeneralization().getPersistable());
			metaObject.setModelEntity(entity);
			metaObject.setModuleName(entity.getModule().getName());

			// Meta Primitives
			for (final ModelAttribute attribute : entity.getAttributes()) {
				final MetaPrimitive metaPrimitive = new MetaPrimitive();
				metaPrimitive.setModelGUID(attribute.getGUID());
				final ModelValueType modelValueType = attribute.getValue();

				// A stored value keeps its default value and is persisted, while any other value
				// type is cast as calculated, marked virtual and keeps only the microflow name
				// that computes it.
				if (modelValueType instanceof ModelStoredValue) {
					ModelStoredValue modelStoredValue = ((ModelStoredValue) modelValueType);
					metaPrimitive.setDefaultValue(modelStoredValue.getDefaultValue());
					metaPrimitive.setVirtual(false);
				} else {
					ModelCalculatedValue modelCalculatedValue = (ModelCalculatedValue) modelValueType;
					metaPrimitive.setVirtualActionName(modelCalculatedValue.getMicroflow());
					metaPrimitive.setVirtual(true);
				}
				metaPrimitive.setLength(attribute.getLength());
				metaPrimitive.setName(attribute.getName());
				metaPrimitive.setParent(metaObject);

				// Maps the model attribute type one to one onto the primitive type; only DateTime
				// also copies the localize flag and only Enum links an enumeration.
				switch (attribute.getType()) {
					case AUTONUMBER:
						metaPrimitive.setType(IMetaPrimitive.PrimitiveType.AutoNumber);
						break;
					case BINARY:
						metaPrimitive.setType(IMetaPrimitive.PrimitiveType.Binary);
						break;
					case BOOLEAN:
						metaPrimitive.setType(IMetaPrimitive.PrimitiveType.Boolean);
						break;
					case CURRENCY:
						metaPrimitive.setType(IMetaPrimitive.PrimitiveType.Currency);
						break;
					case DATETIME:
						metaPrimitive.setType(IMetaPrimitive.PrimitiveType.DateTime);
						metaPrimitive.setLocalizeDate(attribute.getLocalizeDate());
						break;
					case ENUM:
						metaPrimitive.setType(IMetaPrimitive.PrimitiveType.Enum);
						// An empty enumeration name leaves the primitive without an enumeration; a
						// name not found in enumerationsByName sets null.
						if (!attribute.getEnumeration().isEmpty()) {
							metaPrimitive.setEnumeration(this.enumerationsByName.get(attribute.getEnumeration()));
						}
						break;
					case FLOAT:
						metaPrimitive.setType(IMetaPrimitive.PrimitiveType.Float);
						break;
					case INTEGER:
						metaPrimitive.setType(IMetaPrimitive.PrimitiveType.Integer);
						break;
					case LONG:
						metaPrimitive.setType(IMetaPrimitive.PrimitiveType.Long);
						break;
					case STRING:
						metaPrimitive.setType(IMetaPrimitive.PrimitiveType.String);
						break;
					case HASHSTRING:
						metaPrimitive.setType(IMetaPrimitive.PrimitiveType.HashString);
						break;
				}
				metaObject.addDeclaredPrimitive(metaPrimitive);
			}

			// Meta objectIndex
			for (final ModelEntityIndex index : entity.getIndexes()) {
				final MetaObjectIndex metaObjectIndex = new MetaObjectIndex();
				metaObjectIndex.setModelGUID(index.getGUID());
				for (final ModelAttribute attribute : index.getAttributePointers()) {
					metaObjectIndex.addAttribute(metaObject.getMetaPrimitive(attribute.getName()));
				}
				metaObject.addIndex(metaObjectIndex);
			}

			// System module objects are recorded twice, here and in metaObjectsByName, so they can
			// be handled first when prototypes are built.
			if (metaObject.getModuleName().equals("System")) {
				systemMetaObjectsByName.put(metaObject.getName(), metaObject);
			}

			metaObjectsByName.put(metaObject.getName(), metaObject);
		}
	}

	/**
	 * Adds system members only to root entities, those without a generalization name; subtypes
	 * receive them later because initializeMetaObjectsInheritance copies every ancestor's declared
	 * primitives and associations.
	 */
	private void initializeDefaultAttributes() {
		for (MetaObject entity : metaObjectsByName.values()) {
			String superName = entity.getSuperName();
			boolean hasSuperName = superName != null && !superName.equals("");
			if (!hasSuperName) {
				if (entity.hasOwnerAttr()) {
					MetaAssociation emaOwner = new MetaAssociation();
					// The model GUID is built from the fixed member name and the entity's model
					// GUID, so each root entity gets its own id for the same system member.
					emaOwner.setModelGUID(NameSpaceUUID.nameUUIDFromString(
						"System.owner", entity.getModelEntity().getGUID()));
					emaOwner.setParent(entity);
					// The owner points at the System.User entity; if no entity of that name exists
					// the child is null and the indexing loop in initializeAssociations fails on
					// it.
					emaOwner.setChild(metaObjectsByName.get("System.User"));
					emaOwner.setName("System.owner");
					emaOwner.setType(IMetaAssociation.AssociationType.REFERENCE);
					emaOwner.setOwner(IMetaAssociation.AssociationOwner.DEFAULT);
					emaOwner.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDBUTKEEPPARENTS);
					emaOwner
						.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS);
					// Empty message keys because the delete behaviours chosen here are not the
					// only-if-no-references kind, which is the only kind that carries a message.
					emaOwner.setI18NDeleteBehaviourChildMessageKey("");
					emaOwner.setI18NDeleteBehaviourParentMessageKey("");
					// Added to the list but not to associationsMap, so these associations are
					// indexed and inherited but cannot be found by name.
					associations.add(emaOwner);
				}
				if (entity.hasChangedByAttr()) {
					MetaAssociation emaChangedBy = new MetaAssociation();
					emaChangedBy.setModelGUID(NameSpaceUUID.nameUUIDFromString(
						"System.changedBy", entity.getModelEntity().getGUID()));
					emaChangedBy.setParent(entity);
					emaChangedBy.setChild(metaObjectsByName.get("System.User"));
					emaChangedBy.setName("System.changedBy");
					emaChangedBy.setType(IMetaAssociation.AssociationType.REFERENCE);
					emaChangedBy.setOwner(IMetaAssociation.AssociationOwner.DEFAULT);
					emaChangedBy.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDBUTKEEPPARENTS);
					emaChangedBy
						.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS);
					emaChangedBy.setI18NDeleteBehaviourChildMessageKey("");
					emaChangedBy.setI18NDeleteBehaviourParentMessageKey("");
					associations.add(emaChangedBy);
				}
				if (entity.hasChangedDateAttr()) {
					// The generated date members are localized DateTime primitives with an empty
					// default, which createPrimitive passes to parseInitialValueFromString rather
					// than to the date parser.
					MetaPrimitive metaPrimitive = new MetaPrimitive();
					metaPrimitive.setModelGUID(NameSpaceUUID.nameUUIDFromString(
						"changedDate", entity.getModelEntity().getGUID()));
					metaPrimitive.setLocalizeDate(true);
					metaPrimitive.setParent(entity);
					metaPrimitive.setName("changedDate");
					metaPrimitive.setType(IMetaPrimitive.PrimitiveType.DateTime);
					metaPrimitive.setVirtual(false);
					metaPrimitive.setDefaultValue("");
					entity.addDeclaredPrimitive(metaPrimitive);
				}
				if (entity.hasCreatedDateAttr()) {
					MetaPrimitive metaPrimitive = new MetaPrimitive();
					metaPrimitive.setModelGUID(NameSpaceUUID.nameUUIDFromString(
						"createdDate", entity.getModelEntity().getGUID()));
					metaPrimitive.setLocalizeDate(true);
					metaPrimitive.setParent(entity);
					metaPrimitive.setName("createdDate");
					metaPrimitive.setType(IMetaPrimitive.PrimitiveType.DateTime);
					metaPrimitive.setVirtual(false);
					metaPrimitive.setDefaultValue("");
					entity.addDeclaredPrimitive(metaPrimitive);
				}
			}
		}
	}

	private void initializeAssociations() {
		// Meta Associations
		for (final ModelAssociation association : componentModelStore.getModelerAssociations().values()) {
			final MetaAssociation ema = new MetaAssociation();
			ema.setModelGUID(association.getGUID());
			// Parent and child are looked up by qualified name, so both entities must already be
			// in metaObjectsByName; an unknown name leaves null here.
			ema.setChild(metaObjectsByName.get(association.getChildPointer().getQualifiedName()));
			ema.setName(association.getQualifiedName());

			switch (association.getOwner()) {
				case DEFAULT:
					ema.setOwner(IMetaAssociation.AssociationOwner.DEFAULT);
					break;
				case BOTH:
					ema.setOwner(IMetaAssociation.AssociationOwner.BOTH);
					break;
				default:
					throw new CoreRuntimeException("Unknown owner type '" + association.getOwner() +
							"' for association '" + association.getQualifiedName() + "'");
			}

			switch (association.getType()) {
				case REFERENCE:
					ema.setType(IMetaAssociation.AssociationType.REFERENCE);
					break;
				case REFERENCESET:
					ema.setType(IMetaAssociation.AssociationType.REFERENCESET);
					break;
				default:
					throw new CoreRuntimeException("Unknown association type '" + association.getType() +
							"' for association '" + association.getQualifiedName() + "'");
			}

			ema.setParent(metaObjectsByName.get(association.getParentPointer().getQualifiedName()));
			// Only the only-if-no-references behaviour stores a message key, taken from the string
			// form of the error message's id; any behaviour not listed leaves the setter uncalled.
			switch (association.getDeleteBehavior().getChildDeleteBehavior()) {
				case DELETEMEANDREFERENCES:
					ema.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDANDPARENTSASWELL);
					break;
				case DELETEMEBUTKEEPREFERENCES:
					ema.setDeleteBehaviourChild(IMetaAssociation.DeleteBehaviourChild.DELETECHILDBUTKEEPPARENTS);
					break;
				case DELETEMEIFNOREFERENCES:
					ema.setDeleteBehaviourChild(
						IMetaAssociation.DeleteBehaviourChild.DELETECHILDONLYIFITHASNOPARENTS);
					ema.setI18NDeleteBehaviourChildMessageKey(String.valueOf(
						association.getDeleteBehavior().getChildErrorMessage().getId()));
					break;
			}

			switch (association.getDeleteBehavior().getParentDeleteBehavior()) {
				case DELETEMEANDREFERENCES:
					ema.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTANDCHILDSASWELL);
					break;
				case DELETEMEBUTKEEPREFERENCES:
					ema.setDeleteBehaviourParent(IMetaAssociation.DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS);
					break;
				case DELETEMEIFNOREFERENCES:
					ema.setDeleteBehaviourParent(
						IMetaAssociation.DeleteBehaviourParent.DELETEPARENTONLYIFITHASNOCHILDS);
					ema.setI18NDeleteBehaviourParentMessageKey(String.valueOf(
						association.getDeleteBehavior().getParentErrorMessage().getId()));
					break;
			}

			// Modeled associations go into both the list and the map, unlike the generated ones.
			associations.add(ema);
			associationsMap.put(ema.getName(), ema);
		}

		// Runs over all associations, generated and modeled, indexing each under its parent's name
		// and its child's name and registering it on both meta objects.
		for (final MetaAssociation association : associations) {
			// Get-or-create: a new list must be put back into the map after the add, which the put
			// below does for both cases.
			List<MetaAssociation> parentAssociations = associationsParentChild.get(association.getParent().getName());
			if (parentAssociations == null) {
				parentAssociations = new ArrayList<>();
			}
			parentAssociations.add(association);
			association.getParent().addDeclaredMetaAssociationParent(association);
			associationsParentChild.put(association.getParent().getName(), parentAssociations);

			List<MetaAssociation> childAssociations = associationsChildParent.get(association.getChild().getName());
			if (childAssociations == null) {
				childAssociations = new ArrayList<>();
			}
			childAssociations.add(association);
			association.getChild().addDeclaredMetaAssociationChild(association);
			// With owner BOTH the child also records the association as a parent association, so
			// the child side gets a member too; when both lists produce a member under the same
			// name in createMembers, the child-side one is put last and replaces the earlier one.
			if (association.getOwner() == IMetaAssociation.AssociationOwner.BOTH) {
				association.getChild().addDeclaredMetaAssociationParent(association);
			}

			associationsChildParent.put(association.getChild().getName(), childAssociations);
		}
	}

	private void initializeMetaObjectsInheritance() {
		// initializeSubNames reads the lists initializeSuperNames writes, so the two must run in
		// this order.
		initializeSuperNames();
		initializeSubNames();

		// Copies each ancestor's declared primitives, associations and validations onto every
		// entity, walking the chain nearest ancestor first; a three-level chain C to B to A gives
		// C the members of B and then A.
		for (MetaObject entity : metaObjectsByName.values()) {
			for (MetaObject superObject : entity.getSuperObjects()) {
				for (MetaPrimitive metaPrimitive : superObject.getDeclaredMetaPrimitives()) {
					entity.addPrimitive(metaPrimitive);
				}
				for (MetaAssociation metaAssociation : superObject.getDeclaredMetaAssociationsChild()) {
					entity.addMetaAssociationChild(metaAssociation);
				}
				for (MetaAssociation metaAssociation : superObject.getDeclaredMetaAssociationsParent()) {
					entity.addMetaAssociationParent(metaAssociation);
				}
				for (DataValidation validation : superObject.getDataValidations()) {
					entity.addDataValidation(validation);
				}
			}
		}
	}

	/**
	 * Follows generalization names upward until a name is empty or does not match a known entity,
	 * which ends the chain there. Example: C extends B extends A gives superNames of C as [B, A]
	 * and superObject B, while A gets an empty list and no superObject.
	 */
	private void initializeSuperNames() {
		for (MetaObject metaObject : metaObjectsByName.values()) {
			List<String> superNamesList = new ArrayList<>();
			List<MetaObject> superObjectsList = new ArrayList<>();

			String superName = metaObject.getSuperName();
			while (superName != null && !"".equals(superName)) {
				MetaObject next = metaObjectsByName.get(superName);
				if(next == null) {
					break;
				}
				superNamesList.add(superName);
				superObjectsList.add(next);
				superName = next.getSuperName();
			}

			superNames.put(metaObject.getName(), superNamesList);
			metaObject.setSuperObjects(superObjectsList);
			if ( superObjectsList.size() > 0) {
				metaObject.setSuperObject(superObjectsList.get(0));
			}
		}
	}

	/**
	 * Compares every entity with every other one, so the cost grows with the square of the entity
	 * count. An entity is a sub of this one when this name appears anywhere in its ancestor list,
	 * so with C to B to A the subs of A are B and C, in map order.
	 */
	private void initializeSubNames() {
		for (MetaObject metaObject : metaObjectsByName.values()) {
			List<String> subNamesList = new ArrayList<>();
			List<MetaObject> subObjectsList = new ArrayList<>();

			for (MetaObject otherMetaObject : metaObjectsByName.values()) {
				// Never null here because initializeSuperNames put a list for every entity.
				if (superNames.get(otherMetaObject.getName()).contains(metaObject.getName())) {
					subNamesList.add(otherMetaObject.getName());
					subObjectsList.add(otherMetaObject);
				}
			}

			subNames.put(metaObject.getName(), subNamesList);
			metaObject.setSubObjects(subObjectsList);
		}
	}

	/**
	 * For each entity, walks the model generalization chain itself and attaches the validation
	 * rules of the entity and of every ancestor model entity to this meta object; the walk ends
	 * when a generalization name finds no model entity.
	 */
	private void initializeDataValidation() {

		for (Map.Entry<String, MetaObject> metaObjectEntry : this.metaObjectsByName.entrySet()) {
			final ModelEntity entity = componentModelStore.getModelEntities().get(metaObjectEntry.getKey());
			MetaObject metaObject = metaObjectEntry.getValue();
			ModelEntity currentEntity = entity;
			while (currentEntity != null) {
				List<ModelValidationRule> validationRules = currentEntity.getValidationRules();

				for (ModelValidationRule modelValidationRule : validationRules) {
					DataValidation validation = null;
					// The rule info class chooses the validation subclass and which settings are
					// copied; an unrecognised rule info yields a plain DataValidation that still
					// gets its message key, object and primitive below.
					if (modelValidationRule.getRuleInfo() instanceof ModelEqualsToRuleInfo) {
						ModelEqualsToRuleInfo equalsToRuleInfo = (ModelEqualsToRuleInfo) modelValidationRule.getRuleInfo();
						validation = new EqualsToValidation();
						((EqualsToValidation) validation).setEqualsToAttributeAsString(equalsToRuleInfo.getEqualsToAttribute());
						((EqualsToValidation) validation).setEqualsToValue(equalsToRuleInfo.getValue());
						((EqualsToValidation) validation).setUseValue(equalsToRuleInfo.getUseValue());
					} else if (modelValidationRule.getRuleInfo() instanceof ModelMaxLengthRuleInfo) {
						ModelMaxLengthRuleInfo maxLengthRuleInfo = (ModelMaxLengthRuleInfo) modelValidationRule.getRuleInfo();
						validation = new LengthValidation();
						((LengthValidation) validation).setMaxLength(maxLengthRuleInfo.getMaxLength());
					} else if (modelValidationRule.getRuleInfo() instanceof ModelRangeRuleInfo) {
						ModelRangeRuleInfo rangePolicyInfo = (ModelRangeRuleInfo) modelValidationRule.getRuleInfo();
						validation = new RangeValidation();
						((RangeValidation) validation).setMaxValue(rangePolicyInfo.getMaxValue());
						((RangeValidation) validation).setMinValue(rangePolicyInfo.getMinValue());
						((RangeValidation) validation).setUseMaxValue(rangePolicyInfo.getUseMaxValue());
						((RangeValidation) validation).setUseMinValue(rangePolicyInfo.getUseMinValue());
						((RangeValidation) validation).setRangeType(rangePolicyInfo.getTypeOfRange());
						((RangeValidation) validation).setMinAttributeAsString(rangePolicyInfo.getMinAttribute());
						((RangeValidation) validation).setMaxAttributeAsString(rangePolicyInfo.getMaxAttribute());
					} else if (modelValidationRule.getRuleInfo() instanceof ModelRegExRuleInfo) {
						ModelRegExRuleInfo regExPolicyInfo = (ModelRegExRuleInfo) modelValidationRule.getRuleInfo();
						validation = new RegExValidation();
						((RegExValidation) validation).setRegexExpression(regExPolicyInfo.getRegexExpression());
					} else if (modelValidationRule.getRuleInfo() instanceof ModelRequiredRuleInfo) {
						validation = new RequiredValidation();
					} else if (modelValidationRule.getRuleInfo() instanceof ModelUniqueRuleInfo) {
						validation = new UniqueValidation();
					} else {
						validation = new DataValidation();
					}

					// The message key is the string form of the message's id, as with enumeration
					// captions.
					validation.setI18NMessageKey(String.valueOf(modelValidationRule.getMessage().getId()));
					validation.setMetaObject(metaObject);
					// Rule attributes are qualified paths, so only the text after the last dot is
					// used to find the primitive; for example "Shop.Order.Amount" resolves to
					// "Amount".
					validation.setMetaPrimitive(metaObject.getMetaPrimitive(
							StringUtils.substringAfterLast(modelValidationRule.getAttribute(), ".")));

					metaObject.addDataValidation(validation);
				}

				// Moves to the parent model entity; for a root entity the lookup returns null and
				// the loop ends.
				currentEntity = componentModelStore.getModelEntities().get(currentEntity.getMaybeGeneralization().getGeneralization());
			}
		}

	}

	/**
	 * First pass builds access rules per entity; the second pass links rules whose XPath
	 * constraints parse to equal trees, so identical constraints can be recognised by id later.
	 */
	private void initializeSecurity() {

		for (Map.Entry<String, MetaObject> metaObjectEntry : this.metaObjectsByName.entrySet()) {
			final ModelEntity entity = componentModelStore.getModelEntities().get(metaObjectEntry.getKey());
			MetaObject metaObject = metaObjectEntry.getValue();
			List<ModelAccessRule> accessRules = entity.getAccessRules();

			// Only the CHECKEVERYTHING level uses the modeled rules; any other level gives every
			// entity one full-access rule for all roles.
			if (this.security.getSecurityLevel() == ModelSecurityLevel.CHECKEVERYTHING) {
				this.addMetaobjectAccesses(metaObject, accessRules);
				// User-type entities other than System.User copy only the first access rule of
				// System.User, with the self-access member lists; an empty rule list on
				// System.User throws IndexOutOfBoundsException. Every user type then also gets the
				// user-manager rules.
				if (metaObject.isUser()) {
					if (!"System.User".equals(metaObject.getName())) {
						ModelEntity userType = componentModelStore.getModelEntities().get("System.User");
						ModelAccessRule userTypeRules = userType.getAccessRules().get(0);
						MetaObjectAccess metaObjectAccess = new MetaObjectAccess(
							userTypeRules.getId(), userTypeRules.getAllowCreate(),
							userTypeRules.getAllowDelete(), userTypeRules.getXPathConstraint(),
							userTypeRules.getAllowedUserRoles());
						addSystemRights(metaObject, metaObjectAccess);
						this.addUserSecurity(metaObjectAccess, false);
						metaObject.addMetaObjectAccess(metaObjectAccess);
					}
					this.addUserManagerAccessRights(metaObject);
				}

			} else {
				this.addFullObjectAccess(metaObject);
			}
		}

		// Only leaf entities, those without sub-objects, are processed, and their rule list
		// includes the rules of every ancestor.
		for (MetaObject metaObject : metaObjectsByName.values()) {
			if (metaObject.getSubObjects().size() > 0) {
				continue;
			}
			final List<MetaObjectAccess> objectAccesses = new ArrayList<>(metaObject.getMetaObjectAccesses());
			MetaObject superObject = metaObject;
			// The assignment in the condition steps one level up each time until an entity has no
			// super object.
			while ((superObject = superObject.getSuperObject()) != null) {
				objectAccesses.addAll(superObject.getMetaObjectAccesses());
			}

			// Rules with a blank constraint, such as the full-access rule, take no part in the
			// pairing.
			final List<MetaObjectAccess> filteredObjectAccesses = this.filterOnConstraints(objectAccesses);
			MxPathASTBuilder mxPathASTBuilder = new MxPathASTBuilder();

			// Pairs are compared with j greater than i, so each pair is checked once and both
			// sides record the other's id. Example: rules 1, 2 and 3 where 1 and 3 parse to equal
			// trees gives rule 1 the id of 3 and rule 3 the id of 1, while rule 2 records nothing.
			for (int i = 0; i < filteredObjectAccesses.size(); i++) {
				MetaObjectAccess objectAccess = filteredObjectAccesses.get(i);
				MxPathConstraint mxPathConstraint =
					mxPathASTBuilder.buildMxPathConstraintAST(objectAccess.getXpathConstraint());
				for (int j = i + 1; j < filteredObjectAccesses.size(); j++) {
					MetaObjectAccess otherObjectAccess = filteredObjectAccesses.get(j);
					MxPathConstraint otherMxPathConstraint =
						mxPathASTBuilder.buildMxPathConstraintAST(otherObjectAccess.getXpathConstraint());
					// Ancestor rule objects are shared by all their descendants, so marks made
					// while handling one leaf stay on those rules when another leaf with the same
					// ancestor is processed.
					if (otherMxPathConstraint.equals(mxPathConstraint)) {
						objectAccess.addMetaObjectAccessWithSameXPathConstraint(otherObjectAccess.getId());
						otherObjectAccess.addMetaObjectAccessWithSameXPathConstraint(objectAccess.getId());
					}
				}
			}
		}

	}

	/**
	 * Filters out object accesses with a blank XPath constraint.
	 */
	private List<MetaObjectAccess> filterOnConstraints(List<MetaObjectAccess> objectAccesses) {
		// Keeps the input order and never returns null; an empty input gives an empty list.
		List<MetaObjectAccess> objectAccessesFiltered = Lists.newArrayListWithCapacity(objectAccesses.size());
		for (MetaObjectAccess objectAccess : objectAccesses) {
			if (StringUtils.isNotBlank(objectAccess.getXpathConstraint())) {
				objectAccessesFiltered.add(objectAccess);
			}
		}
		return objectAccessesFiltered;
	}

	/**
	 * Turns each modeled access rule into one MetaObjectAccess carrying its id, create and delete
	 * flags, XPath constraint and allowed roles, and always grants read access to the system
	 * members.
	 */
	private void addMetaobjectAccesses(MetaObject metaObject, List<ModelAccessRule> accessRules) {
		for (ModelAccessRule entityAccess : accessRules) {
			MetaObjectAccess metaObjectAccess = new MetaObjectAccess(
				entityAccess.getId(), entityAccess.getAllowCreate(), entityAccess.getAllowDelete(),
				entityAccess.getXPathConstraint(), entityAccess.getAllowedUserRoles());
			addSystemRights(metaObject, metaObjectAccess);

			// System.User ignores the modeled member rights and uses the fixed self-access lists
			// instead.
			if ((metaObject.getName().equals("System.User"))) {
				addUserSecurity(metaObjectAccess, false);
			} else {
				for (ModelMemberAccess attributeAccess : entityAccess.getMemberAccesses()) {
					String name = "";
					// A member right names either an attribute path, reduced to the attribute
					// name, or, when the attribute is empty, an association name.
					if (!"".equals(attributeAccess.getAttribute())) {
						name = Paths.getAttributeName(attributeAccess.getAttribute());
					} else {
						name = attributeAccess.getAssociation();
					}
					// READONLY grants read only and READWRITE grants read and write; any other
					// right adds the member to neither list.
					if (attributeAccess.getAccessRights() == ModelMemberAccessRights.READONLY) {
						metaObjectAccess.addReadAccessMember(name);
					} else if (attributeAccess.getAccessRights() == ModelMemberAccessRights.READWRITE) {
						metaObjectAccess.addReadAccessMember(name);
						metaObjectAccess.addWriteAccessMember(name);
					}
				}
			}
			metaObject.addMetaObjectAccess(metaObjectAccess);
		}
	}

	/**
	 * Used when security is not CHECKEVERYTHING: a random id, create and delete allowed, an empty
	 * constraint and every key of the user role map.
	 */
	private void addFullObjectAccess(MetaObject metaObject) {
		MetaObjectAccess metaObjectAccess = new MetaObjectAccess(
			UUID.randomUUID(), true, true, "",
			Lists.newArrayList(this.modelProjectStore.getUserRoles().keySet()));
		addSystemRights(metaObject, metaObjectAccess);

		// Grants read and write on every primitive, inherited ones included, and every parent-side
		// association; child-side associations are not listed.
		for (MetaPrimitive metaPrimitive : metaObject.getMetaPrimitives()) {
			metaObjectAccess.addReadAccessMember(metaPrimitive.getName());
			metaObjectAccess.addWriteAccessMember(metaPrimitive.getName());
		}

		for (MetaAssociation metaAssociation : metaObject.getMetaAssociationsParent()) {
			metaObjectAccess.addReadAccessMember(metaAssociation.getName());
			metaObjectAccess.addWriteAccessMember(metaAssociation.getName());
		}
		metaObject.addMetaObjectAccess(metaObjectAccess);
	}

	/**
	 * System members are only ever added to read lists, never to write lists, by this method.
	 */
	private void addSystemRights(MetaObject metaObject, MetaObjectAccess metaObjectAccess) {
		if (metaObject.hasOwnerAttr()) {
			metaObjectAccess.addReadAccessMember("System.owner");
		}

		if (metaObject.hasChangedByAttr()) {
			metaObjectAccess.addReadAccessMember("System.changedBy");
		}

		if (metaObject.hasCreatedDateAttr()) {
			metaObjectAccess.addReadAccessMember("createdDate");
		}

		if (metaObject.hasChangedDateAttr()) {
			metaObjectAccess.addReadAccessMember("changedDate");
		}
	}

	/**
	 * Splits roles by whether they may manage users without roles; each non-empty group gets one
	 * rule that allows neither create nor delete, and an empty group gets no rule.
	 */
	private void addUserManagerAccessRights(MetaObject metaObject) {
		Map<?, ModelUserRole> userRoles = this.modelProjectStore.getUserRoles();
		List<String> noUserManagerUserRoles = Lists.newArrayList();
		List<String> userManagerUserRoles = Lists.newArrayList();
		for (ModelUserRole role : userRoles.values()) {
			final String roleString = role.getName();
			if (role.getManageUsersWithoutRoles()) {
				userManagerUserRoles.add(roleString);
			} else {
				noUserManagerUserRoles.add(roleString);
			}
		}

		if (noUserManagerUserRoles.size() > 0) {
			MetaObjectAccess metaObjectAccess = new MetaObjectAccess(
				UUID.randomUUID(), false, false,
				"[System.UserRoles/System.UserRole/System.grantableRoles[reversed()]/System.UserRole/System.UserRoles = '[%CurrentUser%]' and not(System.UserRoles/System.UserRole[not(System.grantableRoles[reversed()]/System.UserRole/System.UserRoles = '[%CurrentUser%]')])]",
				noUserManagerUserRoles);
			addUserSecurity(metaObjectAccess, true);
			metaObject.addMetaObjectAccess(metaObjectAccess);
		}

		if (userManagerUserRoles.size() > 0) {
			// This constraint is the trailing not(...) part of the constraint above with its
			// leading condition removed.
			MetaObjectAccess metaObjectAccess = new MetaObjectAccess(
				UUID.randomUUID(), false, false,
				"[not(System.UserRoles/System.UserRole[not(System.grantableRoles[reversed()]/System.UserRole/System.UserRoles = '[%CurrentUser%]')])]",
				userManagerUserRoles);
			addUserSecurity(metaObjectAccess, true);
			metaObject.addMetaObjectAccess(metaObjectAccess);
		}
	}

	/**
	 * The flag picks the user-manager lists or the self-access lists from UserPermissions; the
	 * chosen read list is added first, then the write list.
	 */
	private void addUserSecurity(MetaObjectAccess metaObjectAccess, boolean userManager) {
		for (String readUser : userManager ? UserPermissions.userManagerReadAccess : UserPermissions.selfReadAccess) {
			metaObjectAccess.addReadAccessMember(readUser);
		}
		for (String writeUser : userManager ? UserPermissions.userManagerWriteAccess : UserPermissions.selfWriteAccess) {
			metaObjectAccess.addWriteAccessMember(writeUser);
		}
	}

	/**
	 * Builds one prototype per entity: system entities first from their own map, then every entity
	 * outside the System module, so each name is put once.
	 */
	private void initializeObjectInstances() {
		dravivoObjectsByName = new HashMap<>(metaObjectsByName.size());

		for (final MetaObject systemMetaObject : systemMetaObjectsByName.values()) {
			final String type = systemMetaObject.getName();
			final DravivoObject dravivoObject = this.createInstance(systemMetaObject);
			this.dravivoObjectsByName.put(type, dravivoObject);
		}

		for (final MetaObject metaObject : metaObjectsByName.values()) {
			if (metaObject.getModuleName().equals("System")) {
				continue;
			}
			final String type = metaObject.getName();
			final DravivoObject dravivoObject = this.createInstance(metaObject);
			this.dravivoObjectsByName.put(type, dravivoObject);
		}
	}

	@Override
	public DravivoObject getInstance(final IContext context, final String type) throws CoreException {
		final MetaObject metaObject = this.getMetaObject(type);

		// Sudo contexts skip the create check; otherwise a missing create right is logged as a
		// warning with the user's name and raised as SecurityRuntimeException.
		if (!context.isSudo() && !metaObject.hasCreateRights(context)) {
			final String errorMessage = new StringBuilder()
				.append("User '")
				.append(context.getSession().getUser().getName())
				.append("' attempted to create an object of type '")
				.append(metaObject.getName())
				.append("', but does not have the required permissions")
				.toString();

			this.component.core().getLogger("Core").warn(errorMessage);

			throw new SecurityRuntimeException(errorMessage);
		}

		final DravivoObject dravivoObject = this.dravivoObjectsByName.get(type);
		final DravivoObject clonedObject;

		try {
			clonedObject = dravivoObject.clone();
			// Member security on the clone is set only outside system sessions.
			if(!context.getSession().isSystemSession()) {
				clonedObject.initializeSecurity(context);
			}
		} catch (final CloneNotSupportedException e) {
			throw new CoreException("Cloning DravivoObject of type '" + type + "' failed", e);
		}

		// The state is set only after cloning and security succeed, so a failed clone leaves
		// nothing behind.
		clonedObject.setState(IDravivoObject.ObjectState.INSTANTIATED);
		return clonedObject;
	}

	/**
	 * Method which should be used after a new object is created so that autonumbers will be set, tokens to values and the
	 * default time zone
	 * @param dravivoObject the DravivoObject to be initialized
	 * @param context used for setting tokens and caching the default time zone object
	 * @return the initialized object
	 */
	@Override
	public DravivoObject setAutoNumbersTokensAndTimeZone(DravivoObject dravivoObject, IContext context) {
		// Both arguments are checked first; the meta object is then read straight from the map,
		// unlike getMetaObject, which would reject an unknown type.
		if(dravivoObject == null) {
			throw new IllegalArgumentException("Object should not be null");
		}

		if(context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		final String type = dravivoObject.getType();
		final MetaObject metaObject = this.metaObjectsByName.get(type);

		for (final MetaPrimitive metaPrimitive : metaObject.getMetaPrimitives()) {
			// Virtual primitives are computed, so they get neither autonumbers nor token defaults.
			if (metaPrimitive.isVirtual()) {
				continue;
			}
			// AutoNumbers
			if (metaPrimitive.getType().equals(IMetaPrimitive.PrimitiveType.AutoNumber)) {
				try {
					// The next autonumber value is fetched with a system context and read from the
					// first cell of the first row of the first table; a null value leaves the
					// member as it was, and any failure, including an empty result, is rethrown as
					// CoreRuntimeException.
					final IGetRequest getRequest =
							component.connectionBus().createAutoNumberNextValueGetRequest((IMetaPrimitive) metaPrimitive);
					final IDataTable dataTable =
							component.connectionBus().doRequest(component.createSystemContext(), getRequest)
									.getTables().get(0);
					final IDataRow dataRow = dataTable.getRows().get(0);
					final Number value = (Number) dataRow.getValue(null, 0);
					if (value != null) {
						DravivoAutoNumber dravivoAutoNumber =
							(DravivoAutoNumber) dravivoObject.getMember(context.getSudoContext(), metaPrimitive.getName());
						dravivoAutoNumber.setInitialValue(value.longValue());
					}
				} catch (final Exception e) {
					throw new CoreRuntimeException("Failed to retrieve autonumber value for object '" + type + "'", e);
				}
			}

			// Tokens
			final String defaultValue = metaPrimitive.getDefaultValue();
			if (defaultValue.startsWith("[%") && defaultValue.endsWith("%]")) {
				Object value = Tokens.resolveTokens(component, context, defaultValue);
				// A Calendar token result is stored as its Date, which is the form the default
				// date parser in createPrimitive also produces.
				if (value instanceof Calendar) {
					value = ((Calendar) value).getTime();
				}

				DravivoObjectMember dravivoObjectMember =
					(DravivoObjectMember) dravivoObject.getMember(context.getSudoContext(), metaPrimitive.getName());
				// Members are read and written with the sudo context, so the caller's member
				// rights never block these initial values.
				dravivoObjectMember.setValue(context.getSudoContext(), value, false);
			}
		}
		// Default timezone
		if (metaObject.getHighestSuperObject().getName().equals("System.User")) {
			final IDravivoObject defaultTimezone =
				TimeZoneUtil.getDefaultTimeZoneObject(context, component);
			if (defaultTimezone != null) {
				DravivoObjectMember timeZoneMember =
					(DravivoObjectMember) dravivoObject.getMember(context.getSudoContext(), "System.User_TimeZone");
				timeZoneMember.setValue(context.getSudoContext(), defaultTimezone.getId(), false);
			}
		}
		return dravivoObject;
	}

	@Override
	public DravivoObject getInstance(final IContext context, final IDataRow dataRow) throws CoreException {
		// Members are filled with the sudo context so member rights cannot block loading; the
		// caller's own context is used only for the rights steps.
		IContext sudoContext = context.getSudoContext();
		if (dataRow == null) {
			throw new IllegalArgumentException("Data row should not be null");
		}

		final DravivoObject dravivoObject = dravivoObjectsByName.get(dataRow.getSpecificTableName());

		final DravivoObject clonedObject;

		try {
			clonedObject = dravivoObject.clone();
		} catch (final CloneNotSupportedException e) {
			throw new CoreException("Cloning DravivoObject of type '" + dataRow.getSpecificTableName() + "' failed", e);
		}

		// Object access is only applied for non-sudo contexts
		if (!context.isSudo()) {
			setObjectAccess(clonedObject, dataRow.getMetaObjectAccessList());
		}
		// The primary key value of the row is cast to an identifier and becomes the object's id.
		clonedObject.setId((IDravivoIdentifier) dataRow.getPrimaryKeyValue());

		for (final DravivoObjectMember<?> member : clonedObject.getMembers(sudoContext).values()) {
			if (member.isVirtual()) {
				continue;
			}

			// The sudo context passed here also reaches the nested getInstance calls in
			// setMemberValue, so referenced objects are built without rights checks.
			this.setMemberValue(sudoContext, clonedObject, dataRow, member);
		}

		// For non-sudo contexts we initialize the member access settings
		if (!context.isSudo()) {
			for (final DravivoObjectMember<?> objectMember : clonedObject.getMembers(sudoContext).values()) {
				this.initializeSecurity(context, dataRow, objectMember, false);
			}
		}

		return clonedObject;
	}

	@Override
	public void addToInstance(
		final IContext context,
		final DravivoObject dravivoObject,
		final IDataRow dataRow) throws CoreException {
		if (dataRow == null) {
			throw new IllegalArgumentException("Data row should not be null");
		}

		if (dravivoObject == null) {
			throw new IllegalArgumentException("Target object should not be null");
		}

		IContext sudoContext = context.getSudoContext();
		// Non-virtual members absent from the row's schema keep their current value and state,
		// because setMemberValue skips them.
		for (final DravivoObjectMember<?> member : dravivoObject.getMembers(sudoContext).values()) {
			if (member.isVirtual()) {
				continue;
			}

			this.setMemberValue(sudoContext, dravivoObject, dataRow, member);
		}

		// For non-sudo contexts we initialize the member access settings
		if (!context.isSudo()) {
			for (final DravivoObjectMember<?> objectMember : dravivoObject.getMembers(sudoContext)
				.values()) {
				// Passing true makes initializeSecurity use the override setters for columns in
				// this row and leave members without a column untouched.
				this.initializeSecurity(context, dataRow, objectMember, true);
			}
		}
	}

	/**
	 * Apply rights to the dravivoObject and its members. When access rules with an XPath constraint exist, the
	 * rights are retrieved from the database.
	 * Memberrights are applied after objectrights.
	 */
	@Override
	public void retrieveAndSetObjectAccess(IContext context, DravivoObject dravivoObject) {
		// Without any XPath rules for the context, the rights follow from the rules without XPath
		// alone and no database call is needed; otherwise the rights for this object's id are
		// fetched.
		Collection<IMetaObjectAccess> metaObjectAccesses = null;
		// Check if there are access rules with a xpath constraint, if there are we need to retrieve the access rules
		// from the database
		if (dravivoObject.getMetaObject().getMetaObjectAccessesWithXPath(context).size() == 0) {
			metaObjectAccesses = new ArrayList<IMetaObjectAccess>(dravivoObject.getMetaObject().getMetaObjectAccessesWithoutXPath(context));
		} else {
			IIdentifierGetRequest getRequest = component.connectionBus().createIdentifierGetRequest();
			getRequest.addIdentifier(dravivoObject.getId());
			// Asks only for rights, not data; the first row's access list is taken as the rules
			// that apply to this object.
			getRequest.setRetrieveOnlyRights(true);
			IDataTable dataTable = null;
			try {
				dataTable = component.connectionBus().doRequest(
					context, getRequest).getTables().get(0);
				metaObjectAccesses = dataTable.getRows().get(0).getMetaObjectAccessList();
			} catch (Throwable e) {
				throw new DravivoRuntimeException("Object access cannot be retrieved.", e);
			}
		}
		// Object delete rights are set before member rights; a null list from the database gives
		// delete rights only when security is not CHECKEVERYTHING, and no read or write rights on
		// any member.
		this.setObjectAccess(dravivoObject, metaObjectAccesses);
		for (DravivoObjectMember<?> dravivoObjectMember : dravivoObject.getMembers(context.getSudoContext()).values()) {
			this.setMemberAccess(context, dravivoObjectMember, metaObjectAccesses);
		}
	}

	/**
	 * Column names are tried plain first, then prefixed with the row's entity name. Example:
	 * member "Amount" on a row of "Shop.Order" whose schema lacks "Amount" is looked up as
	 * "Shop.Order.Amount".
	 */
	private void initializeSecurity(
		final IContext context,
		final IDataRow dataRow,
		final DravivoObjectMember<?> objectMember,
		final boolean extraMember) {
		String roleMemberName = objectMember.getName();
		if (!dataRow.getSchema().hasColumn(roleMemberName)) {
			roleMemberName = dataRow.getSpecificTableName() + "." + roleMemberName;
		}

		// Virtual members don't belong to the result set so hasReadAccess on the row is not applicable
		if(!objectMember.isVirtual() && dataRow.getSchema().hasColumn(roleMemberName)) {
			if(!context.getSession().isSystemSession()) {
				if(extraMember) {
					objectMember.overrideReadAccess(
						context,
						dataRow.hasReadAccess(dataRow.getColumnIndex(roleMemberName)));

					objectMember.overrideWriteAccess(
						context,
						dataRow.hasWriteAccess(dataRow.getColumnIndex(roleMemberName)));
				} else {
					objectMember.setReadAccess(
						context,
						dataRow.hasReadAccess(dataRow.getColumnIndex(roleMemberName)));

					objectMember.setWriteAccess(
						context,
						dataRow.hasWriteAccess(dataRow.getColumnIndex(roleMemberName)));
				}
			}
		} else if(!extraMember) {
			this.setMemberAccess(context, objectMember, dataRow.getMetaObjectAccessList());
		}
	}

	/**
	 * A null rule list means no rights were supplied: delete is then allowed unless the security
	 * level is CHECKEVERYTHING.
	 */
	private void setObjectAccess(final DravivoObject dravivoObject, final Collection<IMetaObjectAccess> metaObjectAccesses) {
		if (metaObjectAccesses != null) {
			dravivoObject.setDeleteRights(this.providesDeleteAccess(metaObjectAccesses));
		} else {
			dravivoObject.setDeleteRights(security.getSecurityLevel() != ModelSecurityLevel.CHECKEVERYTHING);
		}
	}

	/**
	 * Read and write are decided separately, each by whether any rule in the list grants it.
	 */
	private void setMemberAccess(
		final IContext context,
		final DravivoObjectMember<?> objectMember,
		Collection<IMetaObjectAccess> metaObjectAccesses) {
		objectMember.setReadAccess(context, this.providesReadAccess(objectMember.getName(), metaObjectAccesses));
		objectMember.setWriteAccess(context, this.providesWriteAccess(objectMember.getName(), metaObjectAccesses));
	}

	/**
	 * True as soon as one rule grants read; a null or empty list gives false. Example: one
	 * read-only rule and one read-write rule on "Name" give both read and write, through the
	 * second rule.
	 */
	private boolean providesReadAccess(final String memberName, final Collection<IMetaObjectAccess> metaObjectAccesses) {
		if (metaObjectAccesses != null) {
			for (IMetaObjectAccess metaObjectAccess : metaObjectAccesses) {
				if (metaObjectAccess.providesReadAccess(memberName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same any-rule rule as read access, so one read-write rule is enough even if every other rule
	 * is read-only.
	 */
	private boolean providesWriteAccess(final String memberName, final Collection<IMetaObjectAccess> metaObjectAccesses) {
		if (metaObjectAccesses != null) {
			for (IMetaObjectAccess metaObjectAccess : metaObjectAccesses) {
				if (metaObjectAccess.providesWriteAccess(memberName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when any rule allows delete; a null or empty list gives false.
	 */
	private boolean providesDeleteAccess(final Collection<IMetaObjectAccess> metaObjectAccesses) {
		if (metaObjectAccesses != null) {
			for (IMetaObjectAccess metaObjectAccess : metaObjectAccesses) {
				if (metaObjectAccess.isAllowDelete()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Copies one column value into a member, using the same plain-then-prefixed column lookup as
	 * initializeSecurity; with no matching column the member is left as it was.
	 */
	private void setMemberValue(
		final IContext context,
		final DravivoObject dravivoObject,
		final IDataRow dataRow,
		final DravivoObjectMember<?> dravivoObjectMember) throws CoreException {
		String columnName = dravivoObjectMember.getName();
		if (!dataRow.getSchema().hasColumn(columnName)) {
			columnName = dataRow.getSpecificTableName() + "." + columnName;
		}

		if (dataRow.getSchema().hasColumn(columnName)) {
			Object value = dataRow.getValue(context, dataRow.getColumnIndex(columnName));
			DravivoObjectMember member = dravivoObjectMember;
			// A nested table holds related rows: a reference builds an object from its first row,
			// a reference set builds one per row, and a primitive member rejects the table with
			// CoreException.
			if (value instanceof IDataTable) {
				final IDataTable dataTable = (IDataTable) value;
				if (dravivoObjectMember instanceof DravivoObjectReference) {
					if (dataTable.getRows().size() > 0) {
						// Nested rows go through getInstance, so referenced objects are built
						// recursively and the id carries its object.
						DravivoObject retrievedMxObject = this.getInstance(context, dataTable.getRows().get(0));
						IDravivoIdentifier retrievedId = retrievedMxObject.getId();
						retrievedId.setObject(retrievedMxObject);
						member.setInitialValue(retrievedId);

						// More rows than one are logged as an error, and the first row's object is
						// kept.
						if (dataTable.getRows().size() != 1) {
							this.component.core().getLogger("SchemeManager").error(
								"Only 1 DravivoObject can be stored in a DravivoObjectReference, objecttype: '"
								+ dravivoObject.getType() + "' membername: '"
								+ dravivoObjectMember.getName() + "'");
						}
					} else {
						// An empty table clears value so the state below becomes NOT_SET; the
						// member itself is not written.
						value = null;
					}
				} else if (dravivoObjectMember instanceof DravivoObjectReferenceSet) {
					final List<IDravivoIdentifier> defaultValues = new ArrayList<>();

					for (final IDataRow setDataRow : dataTable.getRows()) {
						DravivoObject retrievedMxObject = this.getInstance(context, setDataRow);
						IDravivoIdentifier retrievedId = retrievedMxObject.getId();
						retrievedId.setObject(retrievedMxObject);
						defaultValues.add(retrievedId);
					}
					member.setInitialValue(defaultValues);
				} else {
					throw new CoreException(
						"Cannot set DataTable values for a primitive member ('"
						+ dravivoObjectMember.getName()
						+ "' of object type '" + dravivoObject.getType() + "')");
				}
			} else if (dravivoObjectMember instanceof DravivoObjectReference) {
				// A list in a reference column keeps only its first id; an empty list leaves the
				// member as it was.
				if (value instanceof List) {
					List<IDravivoIdentifier> values = (List<IDravivoIdentifier>) value;
					if (values.size() > 0) {
						((DravivoObjectReference) member).setInitialValue(values.get(0));
					}
				} else {
					member.setInitialValue(value);
				}
			} else if (dravivoObjectMember instanceof DravivoHashString) {
				((DravivoHashString) dravivoObjectMember).setInitialHash((String) value);
			} else {
				member.setInitialValue(value);
			}
			// && binds tighter than ||, so the member is SET when the value is neither null nor an
			// empty string, or when the member is virtual; callers in this class skip virtual
			// members before calling.
			if (value != null && !"".equals(value) || dravivoObjectMember.isVirtual()) {
				dravivoObjectMember.setMemberValueState(IDravivoObjectMember.MemberValueState.SET);
			} else {
				dravivoObjectMember.setMemberValueState(IDravivoObjectMember.MemberValueState.NOT_SET);
			}
		}
	}

	/**
	 * Builds a prototype: its member map is filled after the object is constructed, then the four
	 * system-member flags are copied from the meta object.
	 */
	private DravivoObject createInstance(final MetaObject metaObject) {
		if (metaObject == null) {
			throw new IllegalArgumentException("Meta object should not be null");
		}

		final Map<String, DravivoObjectMember<?>> members = new HashMap<>();
		final DravivoObject dravivoObject = new DravivoObjectImpl(metaObject, members);

		createMembers(metaObject, dravivoObject, members);
		dravivoObject.setHasOwnerAttribute(metaObject.hasOwnerAttr());
		dravivoObject.setHasChangedByAttribute(metaObject.hasChangedByAttr());
		dravivoObject.setHasChangedDateAttribute(metaObject.hasChangedDateAttr());
		dravivoObject.setHasCreatedDateAttribute(metaObject.hasCreatedDateAttr());
		return dravivoObject;
	}

	/**
	 * Primitives come first, then parent-side associations, then child-side ones; a later put
	 * under the same name replaces an earlier one, and null association iterables are skipped.
	 */
	private void createMembers(
			final MetaObject metaObject,
			final DravivoObject dravivoObject,
			final Map<String, DravivoObjectMember<?>> members) {

		for (final MetaPrimitive metaPrimitive : metaObject.getMetaPrimitives()) {
			members.put(metaPrimitive.getName(), this.createPrimitive(metaPrimitive, dravivoObject));
		}

		final Iterable<MetaAssociation> allMetaAssociationsParent = metaObject.getMetaAssociationsParent();
		if (allMetaAssociationsParent != null) {
			for (final MetaAssociation metaAssociation : allMetaAssociationsParent) {
				members.put(metaAssociation.getName(), this.createAssociationParentChild(metaAssociation, dravivoObject));
			}
		}

		final Iterable<MetaAssociation> allMetaAssociationsChild = metaObject.getMetaAssociationsChild();
		if (allMetaAssociationsChild != null) {
			for (final MetaAssociation metaAssociation : allMetaAssociationsChild) {
				// Child-side associations yield null unless their owner is BOTH, and null members
				// are not put into the map.
				final DravivoObjectMember<?> member = this.createAssociationChildParent(metaAssociation, dravivoObject);
				if (member != null) {
					members.put(metaAssociation.getName(), member);
				}
			}
		}
	}

	/**
	 * The parent-side member points at the child entity: a reference gets the owner-is-BOTH flag,
	 * a reference set gets the component and the association.
	 */
	private DravivoObjectMember<?> createAssociationParentChild(final MetaAssociation metaAssociation, final DravivoObject parentObject) {
		if (metaAssociation == null) {
			throw new IllegalArgumentException("Association should not be null");
		}

		if (metaAssociation.getType() == null) {
			throw new IllegalArgumentException("Association type should not be null");
		}

		DravivoObjectMember<?> member = null;

		switch (metaAssociation.getType()) {
			case REFERENCE:
				member = new DravivoObjectReference(component.core().getLogger(LogManagerConstants.OBJECT_MANAGEMENT),
					metaAssociation.getName(),
					metaAssociation.getChild().getName(),
					metaAssociation.getOwner() == IMetaAssociation.AssociationOwner.BOTH);
				break;
			case REFERENCESET:
				member = new DravivoObjectReferenceSet(component,
					metaAssociation, metaAssociation.getChild().getName());
				break;
			default:
				throw new CoreRuntimeException("Unknown association type '" + metaAssociation.getType() +
					"' for association '" + metaAssociation.getName() + "'");
		}
		member.setParentObject(parentObject);
		return member;
	}

	/**
	 * Mirror of createAssociationParentChild that points at the parent entity; DEFAULT ownership
	 * returns null, so only BOTH associations give the child a member.
	 */
	private DravivoObjectMember<?> createAssociationChildParent(final MetaAssociation metaAssociation, final DravivoObject parentObject) {
		if (metaAssociation == null) {
			throw new IllegalArgumentException("Association should not be null");
		}

		if (metaAssociation.getType() == null) {
			throw new IllegalArgumentException("Association type should not be null");
		}

		DravivoObjectMember<?> member = null;
		switch (metaAssociation.getOwner()) {
			case BOTH:
				switch (metaAssociation.getType()) {
					case REFERENCE:
						// This branch runs only for owner BOTH, so the last argument here is
						// always true.
						member = new DravivoObjectReference(component.core().getLogger(LogManagerConstants.OBJECT_MANAGEMENT),
							metaAssociation.getName(),
							metaAssociation.getParent().getName(),
							metaAssociation.getOwner() == IMetaAssociation.AssociationOwner.BOTH);
						break;
					case REFERENCESET:
						member = new DravivoObjectReferenceSet(component,
							metaAssociation, metaAssociation.getParent().getName());
						break;
					default:
						throw new CoreRuntimeException("Unknown association type '" + metaAssociation.getType() +
								"' for association '" + metaAssociation.getName() + "'");
				}
				break;
			case DEFAULT:
				break;
			default:
				throw new CoreRuntimeException("Unknown owner type '" + metaAssociation.getOwner() +
					"' for association '" + metaAssociation.getName() + "'");
		}
		if (member != null) {
			member.setParentObject(parentObject);
		}
		return member;
	}

	/**
	 * Creates the member class for the primitive type; a virtual primitive also gets the microflow
	 * name that computes it, and an unhandled type throws CoreRuntimeException.
	 */
	private DravivoObjectMember<?> createPrimitive(
			final MetaPrimitive metaPrimitive,
			final DravivoObject dravivoObject) {
		DravivoObjectMember<?> member = null;
		final IMetaPrimitive.PrimitiveType primitiveType = metaPrimitive.getType();

		switch (primitiveType) {
			case AutoNumber:
				final DravivoAutoNumber dravivoAutoNumber = new DravivoAutoNumber(metaPrimitive.getName());
				if (metaPrimitive.isVirtual()) {
					dravivoAutoNumber.setVirtualCaller(metaPrimitive.getVirtualActionName());
				}
				member = dravivoAutoNumber;
				break;
			case Binary:
				final DravivoBinary dravivoBinary = new DravivoBinary(metaPrimitive.getName());
				if (metaPrimitive.isVirtual()) {
					dravivoBinary.setVirtualCaller(metaPrimitive.getVirtualActionName());
				}
				member = dravivoBinary;
				break;
			case Boolean:
				final DravivoBoolean dravivoBoolean = new DravivoBoolean(metaPrimitive.getName());
				if (metaPrimitive.isVirtual()) {
					dravivoBoolean.setVirtualCaller(metaPrimitive.getVirtualActionName());
				}
				member = dravivoBoolean;
				break;
			case Currency:
				final DravivoCurrency dravivoCurrency = new DravivoCurrency(metaPrimitive.getName());
				if (metaPrimitive.isVirtual()) {
					dravivoCurrency.setVirtualCaller(metaPrimitive.getVirtualActionName());
				}
				member = dravivoCurrency;
				break;
			case DateTime:
				// Date members keep the localize flag copied from the model or set for the
				// generated date members.
				final DravivoDateTime dravivoDateTime = new DravivoDateTime(metaPrimitive.getName(), metaPrimitive.shouldLocalizeDate());
				if (metaPrimitive.isVirtual()) {
					dravivoDateTime.setVirtualCaller(metaPrimitive.getVirtualActionName());
				}
				member = dravivoDateTime;
				break;
			case Enum:
				final DravivoEnum dravivoEnum =
					new DravivoEnum(metaPrimitive.getName(), metaPrimitive.getEnumeration());
				if (metaPrimitive.isVirtual()) {
					dravivoEnum.setVirtualCaller(metaPrimitive.getVirtualActionName());
				}
				member = dravivoEnum;
				break;
			case Decimal:
				final DravivoDecimalImpl dravivoDecimal = new DravivoDecimalImpl(metaPrimitive.getName());
				if (metaPrimitive.isVirtual()) {
					dravivoDecimal.setVirtualCaller(metaPrimitive.getVirtualActionName());
				}
				member = dravivoDecimal;
				break;
			case Float:
				final DravivoFloat floatMember = new DravivoFloat(metaPrimitive.getName());
				if (metaPrimitive.isVirtual()) {
					floatMember.setVirtualCaller(metaPrimitive.getVirtualActionName());
				}
				member = floatMember;
				break;
			case Integer:
				final DravivoInteger dravivoInteger = new DravivoInteger(metaPrimitive.getName());
				if (metaPrimitive.isVirtual()) {
					dravivoInteger.setVirtualCaller(metaPrimitive.getVirtualActionName());
				}
				member = dravivoInteger;
				break;
			case Long:
				final DravivoLong dravivoLong = new DravivoLong(metaPrimitive.getName());
				if (metaPrimitive.isVirtual()) {
					dravivoLong.setVirtualCaller(metaPrimitive.getVirtualActionName());
				}
				member = dravivoLong;
				break;
			case String:
				final DravivoString dravivoString = new DravivoString(
					metaPrimitive.getName(), metaPrimitive.getLength());
				if (metaPrimitive.isVirtual()) {
					dravivoString.setVirtualCaller(metaPrimitive.getVirtualActionName());
				}
				member = dravivoString;
				break;
			case HashString:
				final DravivoHashString dravivoHashString = new DravivoHashString(
					metaPrimitive.getName());
				if (metaPrimitive.isVirtual()) {
					dravivoHashString.setVirtualCaller(metaPrimitive.getVirtualActionName());
				}
				member = dravivoHashString;
				break;
			default:
				throw new CoreRuntimeException("Unknown primitive type: '" + metaPrimitive.getType() + "'");
		}
		// Defaults apply only to stored primitives whose default holds no "[%" token; tokens are
		// resolved later by setAutoNumbersTokensAndTimeZone.
		member.setVirtual(metaPrimitive.isVirtual());
		member.setParentObject(dravivoObject);
		final String defaultValue = metaPrimitive.getDefaultValue();

		if (!metaPrimitive.isVirtual()) {
			if (!defaultValue.contains("[%")) {
				if (primitiveType == IMetaPrimitive.PrimitiveType.DateTime && !"".equals(defaultValue)) {
					DateFormat dateFormat = null;

					// The default's length picks the pattern: 19 characters match "yyyy-MM-dd
					// HH:mm:ss", 16 "yyyy-MM-dd HH:mm" and 10 "yyyy-MM-dd"; any other length, for
					// example 13, leaves the date unset without an error.
					if (defaultValue.length() == 19) {
						dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					} else if (defaultValue.length() == 16) {
						dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					} else if (defaultValue.length() == 10) {
						dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					}
					try {
						if (dateFormat != null) {
							// Default dates are read as UTC, so the stored value does not depend
							// on the server's time zone.
							dateFormat.setTimeZone(TimeZoneUtil.getUTCTimeZone());
							final Date date = dateFormat.parse(defaultValue);
							((DravivoDateTime) member).setInitialValue(date);
						}
					} catch (final ParseException e) {
						throw new CoreRuntimeException(
							"Failed to parse date default value '" + defaultValue + "'", e);
					}
				} else if (IMetaPrimitive.PrimitiveType.String.equals(primitiveType) && "".equals(defaultValue)) {
					member.setInitialValue(null);
				} else if (IMetaPrimitive.PrimitiveType.Binary.equals(primitiveType)) {
					// Binary default values are not applied.
				} else if (IMetaPrimitive.PrimitiveType.HashString.equals(primitiveType)
					&& !"".equals(defaultValue)) {
					((DravivoHashString) member).setInitialValue(defaultValue);
				} else if (!IMetaPrimitive.PrimitiveType.HashString.equals(primitiveType)) {
					// Every remaining type parses its default from text, including an empty
					// default; hash strings with an empty default are skipped by the condition.
					member.parseInitialValueFromString(defaultValue);
				}
			}
		}
		return member;
	}

	@Override
	public boolean isSubClassOf(final String superClassName, final String className) {

		if (superClassName == null) {
			throw new IllegalArgumentException("Superclass should not be null");
		}

		if (className == null) {
			throw new IllegalArgumentException("Class to check whether it is a subclass of '" + superClassName + "' should not be null");
		}

		boolean result = false;
		if (className.equals(superClassName)) {
			result = true;
		} else {
			List<String> superNames = this.superNames.get(className);
			if (superNames != null) {
				if (superNames.contains(superClassName)) {
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	public boolean isSubClassOf(final String superClassName, final Short entityId) {
		return this.isSubClassOf(superClassName, this.getObjectType(entityId));
	}

	@Override
	public String getObjectType(final Short entityId) {
		// Zero is rejected before the lookup; any other id must have been registered through
		// registerEntityIdentifiers.
		if(entityId.shortValue() == 0) {
			throw new IllegalArgumentException("Entity id should be not zero");
		}
		MetaObject metaObject = this.metaObjectsByEntityId.get(entityId);
		if (metaObject == null) {
			throw new CoreRuntimeException("The provided entity id '" + entityId + "' has no corresponding meta object name");
		}
		return metaObject.getName();
	}

	@Override
	public List<String> getSuperNames(final String metaObjectName) throws CoreException {
		if (metaObjectName == null) {
			throw new IllegalArgumentException("Meta object name should not be null");
		}

		List<String> superNameList = this.superNames.get(metaObjectName);
		if (superNameList == null) {
			throw new CoreException("The given meta object name is not valid, no object is registered with the type '" + metaObjectName + "'");
		}

		return superNameList;
	}

	@Override
	public List<String> getSubNames(final String metaObjectName) {
		if (metaObjectName == null) {
			throw new IllegalArgumentException("Meta object name should not be null");
		}

		List<String> names = subNames.get(metaObjectName);
		if (names == null) {
			throw new CoreRuntimeException("The given meta object name is not valid, no object is registered with the type '" + metaObjectName + "'");
		}

		return names;
	}

	@Override
	public MetaObject getMetaObject(final String metaObjectName) {
		if (metaObjectName == null || metaObjectName.isEmpty()) {
			throw new IllegalArgumentException("Meta object name should not be null or empty");
		}

		MetaObject metaObject = this.metaObjectsByName.get(metaObjectName);

		if (metaObject == null) {
			throw new CoreRuntimeException("'" + metaObjectName + "' is not a valid entity");
		}

		return metaObject;
	}

	@Override
	public IMetaPrimitive getMetaPrimitive(final String metaPrimitiveName) {
		final String[] nameParts = metaPrimitiveName.split("\\.");
		return this.getMetaObject(nameParts[0] + '.' + nameParts[1]).getMetaPrimitive(nameParts[2]);
	}

	@Override
	public Iterable<?> getMetaObjects() {
		return metaObjectsByName.values();
	}

	@Override
	public Iterable<?> getMetaAssociations() {
		return this.associations;
	}

	@Override
	public MetaAssociation getMetaAssociation(final String associationName) {
		return this.associationsMap.get(associationName);
	}

	@Override
	public IMetaEnumeration getEnumeration(final String name) {
		return enumerationsByName.get(name);
	}

	@Override
	public Iterable<IDravivoObject> getAllDravivoObjects() {
		final List<IDravivoObject> result = new ArrayList<>(dravivoObjectsByName.size());
		for (final DravivoObject dravivoObject : dravivoObjectsByName.values()) {
			try {
				result.add(dravivoObject.clone());
			} catch (final CloneNotSupportedException e) {
				this.component.core().getLogger("SchemeManager").error("Cannot clone DravivoObject: ", e);
			}
		}
		return result;
	}

	@Override
	public void registerEntityIdentifiers(final Map<UUID, Short> ids) {
		for (final MetaObject metaObject : metaObjectsByName.values()) {
			metaObject.setId(ids.get(metaObject.getModelEntity().getGUID()));
			metaObjectsByEntityId.put(metaObject.getId(), metaObject);
		}
	}
}
