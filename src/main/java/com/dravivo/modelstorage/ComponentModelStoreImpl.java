/*
 * Builds the component store eagerly from a project: the constructor reads the settings document,
 * then walks every module once to fill one map per document kind, keyed by qualified name, and a
 * list of entity event handlers. Only after all modules are read does it add associations made
 * from cross associations and copy regex expressions into validation rules, because both look up
 * entries that any module may have added. Later calls only read this state; the maps are handed
 * out directly rather than copied, and the modules list is fetched from the project on each call.
 */
package com.dravivo.modelstorage;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.model.constants.ModelConstant;
import com.dravivo.model.domainmodels.ModelAssociation;
import com.dravivo.model.domainmodels.ModelAssociationFromCrossAssociation;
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
	private final Map<String, ModelEntity> modelEntities = Maps.newHashMap();
	private final Map<String, ModelAssociation> modelerAssociations = Maps.newHashMap();
	private final Map<String, ModelJavaAction> actions = Maps.newHashMap();
	private final List<ModelEntityEvent> actionListeners = Lists.newArrayList();
	private final Map<String, ModelMicroflowBase> microflows = Maps.newHashMap();
	private final Map<String, ModelScheduledEvent> scheduledEvents = Maps.newHashMap();
	private final Map<String, ModelEnumeration> enumerations = Maps.newHashMap();
	private final Map<String, ModelImage> images = Maps.newHashMap();
	private final Map<String, ModelRegularExpression> regexs = Maps.newHashMap();
	private final Map<String, ModelConstant> constants = Maps.newHashMap();
	private final ModelProject project;
	
	private final UUID componentId;
	private ModelProjectSettings settings;
	
	public ComponentModelStoreImpl(ModelProject project) {				
		this.project = project;
		// The component name is the same for every project; only the id depends on the project.
		this.componentName = "MyFirstComponent";
		// Two stores built from the same project therefore report the same component id.
		this.componentId = project.getId();
		// Field initializers have already created the empty maps by the time this runs, so it only
		// fills them.
		retrieveObjects(project);		
	}
	
	@Override
	public String getComponentName() {
		return this.componentName;
	}
	
	@Override
	public UUID getComponentId() {
		return this.componentId;
	}
	
	@Override
	public ModelProjectSettings getSettings() {
		return settings;
	}


	private void retrieveObjects(ModelProject project) {
		// Assigned inside a helper method rather than the constructor body, which is why settings
		// cannot be final.
		settings = project.getDocument(ModelProjectSettings.class);
		for (ModelModule module : project.getModules()) {
			
			// Get module level elements
			readModuleLevelObjects(module);
		}
		// Call here so the order of the for statements doesn't matter: crossassociations might be defined in another module
		resolveCrossAssociations(project);
		// Also needs every module read first, since a rule in one module may name a regular
		// expression from another.
		resolveRegexs(project);
	}
	
	@Override
	public List<ModelModule> getModules() {
		// Delegates to the project on each call instead of keeping a list taken at construction.
		return project.getModules();
	}
	
	
	private void readModuleLevelObjects(ModelModule module) {

		for (ModelRegularExpression regex : module.getDocuments(ModelRegularExpression.class)) {
			// put overwrites, so a later module replaces an earlier entry with the same qualified
			// name, here and in every map below.
			regexs.put(regex.getQualifiedName(), regex);
		}
		
		for (ModelConstant constant : module.getDocuments(ModelConstant.class)) {
			constants.put(constant.getQualifiedName(), constant);
		}
		
		// Images sit inside image collections, so each collection is opened and its images keyed
		// one by one.
		for (ModelImageCollection imageCollection : module.getDocuments(ModelImageCollection.class)) {
			for (ModelImage image : imageCollection.getImages()) {
				images.put(image.getQualifiedName(), image);
			}
		}
		
		for (ModelEntity entity : module.getDomainModel().getEntities()) {
			modelEntities.put(entity.getQualifiedName(), entity);
			// Handlers go into a plain list, in module and entity order, with no key and no
			// duplicate check.
			for (ModelEntityEvent eventHandler : entity.getEventHandlers()) {
				actionListeners.add(eventHandler);
			}
		}
		
		for (ModelAssociation association : module.getDomainModel().getAssociations()) {
			modelerAssociations.put(association.getQualifiedName(), association);
		}
		
		for (ModelJavaAction action : module.getDocuments(ModelJavaAction.class)) {
			actions.put(action.getQualifiedName(), action);
		}
		
		for(ModelScheduledEvent scheduledEvent : module.getDocuments(ModelScheduledEvent.class)) {
			scheduledEvents.put(scheduledEvent.getQualifiedName(), scheduledEvent);
		}

		// Each document of the base microflow type that the module returns ends up in this one
		// map.
		for(ModelMicroflowBase microflow : module.getDocuments(ModelMicroflowBase.class)) {
			microflows.put(microflow.getQualifiedName(), microflow);
		}

		for(ModelEnumeration enumeration : module.getDocuments(ModelEnumeration.class)) {
			enumerations.put(enumeration.getQualifiedName(), enumeration);
		}

	}
	
	
	private void resolveCrossAssociations(ModelProject project) {
		for (ModelModule module : project.getModules()) {
			for (ModelCrossAssociation crossAssociation : module.getDomainModel().getCrossAssociations()) {
				// getChild gives the qualified name of the child entity; if no entity has that
				// name, the map lookup yields null and that null is passed on as the entity.
				String entityName = crossAssociation.getChild();
				ModelAssociation assoc = new ModelAssociationFromCrossAssociation(crossAssociation, modelEntities.get(entityName));
				// Derived associations share one map with ordinary ones, so an equal qualified
				// name replaces the earlier entry.
				modelerAssociations.put(assoc.getQualifiedName(), assoc);
			}
		}
	}

	/**
	 * Copies the expression of each regular expression rule's regular expression document into the
	 * rule, so validation needs no later lookup.
	 */
	private void resolveRegexs(ModelProject project) {
		for (ModelModule module : project.getModules()) {
			for (ModelEntity entity : module.getDomainModel().getEntities()) {
				for (ModelValidationRule validationRule : entity.getValidationRules()) {
					// Only regular expression rules are touched; every other rule kind is skipped.
					if (validationRule.getRuleInfo() instanceof ModelRegExRuleInfo) {
						ModelRegExRuleInfo ruleInfo = (ModelRegExRuleInfo) validationRule.getRuleInfo();
						ModelRegularExpression regex = regexs.get(ruleInfo.getRegExIdentifier());
						// An identifier with no matching regular expression leaves the rule's
						// expression as it was.
						if (regex != null) {
							ruleInfo.setRegexExpression(regex.getExpression());
						}
					}
				}
			}
		}
	}

	@Override
	public ModelConstant getConstant(String name) {
		// Returns null for a name no module defined.
		return constants.get(name);
	}

	@Override
	public Map<String, ModelEntity> getModelEntities() {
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
		// keySet is a view backed by the constants map, not a snapshot.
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
