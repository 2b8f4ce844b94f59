/*
 * Builds an in-memory index of a ModelProject during construction and then serves it through the
 * ComponentModelStore getters. Construction reads the project settings and walks every module to
 * fill per-kind maps keyed by qualified name. A second pass then turns cross associations into
 * ModelAssociation entries and copies regex expressions into validation rules. That pass must
 * follow the module walk, because it looks up entities and regexes from any module. The getters
 * return the live collections, so callers share the store's state.
 */
package com.dravivo.modelstorage;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.model.constants.ModelConstant;
import com.dravivo.model.domainmodels.ModelAssociation;
import com.dravivo.model.domainmodels.ModelCrossAssociation;
import com.dravivo.model.domainmodels.ModelEntity;
import com.dravivo.model.domainmodels.ModelEntityEvent;
import com.dravivo.model.domainmodels.ModelRegExRuleInfo;
import com.dravivo.model.domainmodels.ModelValidationRule;
import com.dravivo.model.enumerations.ModelEnumeration;
import com.dravivo.model.images.ModelImage;
import com.dravivo.model.images.ModelImageCollection;
import com.dravivo.model.javaactions.ModelJavaAction;
import com.dravivo.model.microflows.ModelMicroflowBase;
import com.dravivo.model.projects.ModelModule;
import com.dravivo.model.projects.ModelProject;
import com.dravivo.model.regularexpressions.ModelRegularExpression;
import com.dravivo.model.scheduledevents.ModelScheduledEvent;
import com.dravivo.model.settings.ModelProjectSettings;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ComponentModelStoreImpl implements ComponentModelStore {
	
	private final String componentName;
	/**
	 * Keyed by qualified name, as are the other maps here; a later element with the same name
	 * replaces an earlier one.
	 */
	private final Map<String, ModelEntity> modelEntities = Maps.newHashMap();
	private final Map<String, ModelAssociation> modelerAssociations = Maps.newHashMap();
	private final Map<String, ModelJavaAction> actions = Maps.newHashMap();
	/**
	 * Every event of every entity, in module and entity order, with no duplicates removed.
	 */
	private final List<ModelEntityEvent> actionListeners = Lists.newArrayList();
	private final Map<String, ModelMicroflowBase> microflows = Maps.newHashMap();
	private final Map<String, ModelScheduledEvent> scheduledEvents = Maps.newHashMap();
	private final Map<String, ModelEnumeration> enumerations = Maps.newHashMap();
	private final Map<String, ModelImage> images = Maps.newHashMap();
	private final Map<String, ModelRegularExpression> regexs = Maps.newHashMap();
	private final Map<String, ModelConstant> constants = Maps.newHashMap();
	private final ModelProject project;
	private final UUID componentId;
	/**
	 * Assigned inside retrieveObjects during construction, so it cannot be final.
	 */
	private ModelProjectSettings settings;
	
	
	public ComponentModelStoreImpl(ModelProject project) {
		this.project = project;
		// The name is the same fixed string for every store; only the id varies, taken from the
		// project.
		this.componentName = "MyFirstComponent";
		this.componentId = project.getId();
		retrieveObjects(project);
	}
	
	@Override
	public String getComponentName() {
		return componentName;
	}
	
	

	@Override
	public UUID getComponentId() {
		return componentId;
	}
	
	@Override
	public ModelProjectSettings getSettings() {
		return settings;
	}

	


	private void retrieveObjects(ModelProject project) {
		
		settings = project.getDocument(ModelProjectSettings.class);

		for (ModelModule module : project.getModules()) {
				readModuleLevelObjects(module);
		}

		// Must follow the module loop, because child entities and regexes are looked up in the
		// maps that loop fills from all modules.
		resolveCrossAssociationsAndRegexs(project);
	}
	
	@Override
	public List<ModelModule> getModules() {
		return project.getModules();
	}

	private void readModuleLevelObjects(ModelModule module) {
		for (ModelRegularExpression regex : module.getDocuments(ModelRegularExpression.class)) {
			regexs.put(regex.getQualifiedName(), regex);
		}
		for (ModelConstant constant : module.getDocuments(ModelConstant.class)) {
			constants.put(constant.getQualifiedName(), constant);
		}
		// Images sit inside image collections; only the images are indexed, each under its own
		// qualified name.
		for (ModelImageCollection imageCollection : module.getDocuments(ModelImageCollection.class)) {
			for (ModelImage image : imageCollection.getImages()) {
				images.put(image.getQualifiedName(), image);
			}
		}
		for (ModelEntity entity : module.getDomainModel().getEntities()) {
			modelEntities.put(entity.getQualifiedName(), entity);
			for (ModelEntityEvent event : entity.getEvents()) {
				actionListeners.add(event);
			}
		}
		// Only associations inside this domain model are read here; cross associations are added
		// in the second pass.
		for (ModelAssociation association : module.getDomainModel().getAssociations()) {
			modelerAssociations.put(association.getQualifiedName(), association);
		}
		for (ModelJavaAction action : module.getDocuments(ModelJavaAction.class)) {
			actions.put(action.getQualifiedName(), action);
		}
		for (ModelScheduledEvent event : module.getDocuments(ModelScheduledEvent.class)) {
			scheduledEvents.put(event.getQualifiedName(), event);
		}
		for (ModelMicroflowBase microflow : module.getDocuments(ModelMicroflowBase.class)) {
			microflows.put(microflow.getQualifiedName(), microflow);
		}
		for (ModelEnumeration enumeration : module.getDocuments(ModelEnumeration.class)) {
			enumerations.put(enumeration.getQualifiedName(), enumeration);
		}
	}

	/**
	 * Also resolve regex references.
	 */
	private void resolveCrossAssociationsAndRegexs(ModelProject project) {
		for (ModelModule module : project.getModules()){
			// A cross association names its child entity by qualified name, which is resolved
			// through modelEntities. If no module declared that entity, the child pointer is null;
			// for example, child ModuleB.Order resolves only if some module listed an entity with
			// exactly that name.
			for (ModelCrossAssociation crossAssociation : module.getDomainModel().getCrossAssociations()) {
				String child = crossAssociation.getChild();
				// The new association belongs to the domain model of the module that declares the
				// cross association.
				ModelAssociation association = ModelAssociation.fromCrossAssociation(
						module.getDomainModel(),
						crossAssociation.getGUID(),
						crossAssociation.getParentPointer(),
						modelEntities.get(child),
						crossAssociation.getQualifiedName(),
						crossAssociation.getUnqualifiedName(),
						crossAssociation.getType(),
						crossAssociation.getOwner(),
						crossAssociation.getDeleteBehavior()
						);
				// Goes into the same map as ordinary associations and replaces any association
				// with an equal qualified name.
				modelerAssociations.put(association.getQualifiedName(), association);
			}

			for (ModelEntity entity : module.getDomainModel().getEntities()) {
				for (ModelValidationRule validationRule : entity.getValidationRules()) {
					// Only regex-based rules are touched; the rule's identifier is looked up as a
					// qualified name in regexs.
					if (validationRule.getRuleInfo() instanceof ModelRegExRuleInfo) {
						ModelRegExRuleInfo ruleInfo = (ModelRegExRuleInfo)validationRule.getRuleInfo();
						// An identifier with no matching regex leaves the rule without an expression.
						ModelRegularExpression regEx = regexs.get(ruleInfo.getRegExIdentifier());
						if (regEx != null)
							ruleInfo.setRegexExpression(regEx.getExpression());
					}
				}
			}
		}
	}
	

	
	@Override
	public ModelConstant getConstant(String constantName) {
		// Returns null for a name that is not in the store.
		return constants.get(constantName);
	}

	@Override
	public Map<String, ModelEntity> getModelEntities() {
		// Returns the live map, so changes made by one caller are seen by every other user of this
		// store.
		return modelEntities;
	}

	@Override
	public Map<String, ModelAssociation> getModelerAssociations() {
		return modelerAssociations;
	}

	@Override
	public Map<String, ModelJavaAction> getJavaActions() {
		return actions;
	}

	@Override
	public List<ModelEntityEvent> getActionListeners() {
		return actionListeners;
	}

	@Override
	public Map<String, ModelImage> getImages() {
		return images;
	}

	@Override
	public Map<String, ModelRegularExpression> getRegexs() {
		return regexs;
	}

	@Override
	public Set<String> getConstantKeys() {
		// A key view of the constants map, so removing a key here also removes that constant.
		return constants.keySet();
	}

	@Override
	public Map<String, ModelScheduledEvent> getScheduledEvents() {
		return scheduledEvents;
	}

	@Override
	public Map<String, ModelMicroflowBase> getMicroflows() {
		return microflows;
	}

	@Override
	public Map<String, ModelEnumeration> getEnumerations() {
		return enumerations;
	}

}
