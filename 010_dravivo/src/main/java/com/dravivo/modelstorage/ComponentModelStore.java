/*
 * Access to one component's model: its name and id, project settings, modules, and the entities,
 * associations, Java actions, images, regular expressions, constants, scheduled events, microflows
 * and enumerations it holds. Most kinds come back as maps from name to element. Entity events come
 * back as a single list, and constants are fetched one at a time by name.
 */
package com.dravivo.modelstorage;

import com.dravivo.model.constants.ModelConstant;
import com.dravivo.model.domainmodels.ModelAssociation;
import com.dravivo.model.domainmodels.ModelEntity;
import com.dravivo.model.domainmodels.ModelEntityEvent;
import com.dravivo.model.enumerations.ModelEnumeration;
import com.dravivo.model.images.ModelImage;
import com.dravivo.model.javaactions.ModelJavaAction;
import com.dravivo.model.microflows.ModelMicroflowBase;
import com.dravivo.model.projects.ModelModule;
import com.dravivo.model.regularexpressions.ModelRegularExpression;
import com.dravivo.model.scheduledevents.ModelScheduledEvent;
import com.dravivo.model.settings.ModelProjectSettings;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * ModelStore for a component.
 */
public interface ComponentModelStore {

	public abstract String getComponentName();
	public abstract UUID getComponentId();
	public abstract ModelProjectSettings getSettings(); 
	public abstract List<ModelModule> getModules();
	/**
	 * Looks up one constant by a name from getConstantKeys; in the implementation shown, an
	 * unknown name gives null.
	 */
	public abstract ModelConstant getConstant(String constantName);

	

	public abstract Map<String, ModelEntity> getModelEntities();
	public abstract Map<String, ModelAssociation> getModelerAssociations();
	public abstract Map<String, ModelJavaAction> getJavaActions();
	/**
	 * Events of all entities, gathered in one list rather than a map.
	 */
	public abstract List<ModelEntityEvent> getActionListeners();
	public abstract Map<String, ModelImage> getImages();
	public abstract Map<String, ModelRegularExpression> getRegexs();
	public abstract Set<String> getConstantKeys();
	public abstract Map<String, ModelScheduledEvent> getScheduledEvents();
	public abstract Map<String, ModelMicroflowBase> getMicroflows();
	public abstract Map<String, ModelEnumeration> getEnumerations();
	

}
