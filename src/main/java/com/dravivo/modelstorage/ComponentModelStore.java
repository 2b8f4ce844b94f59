/*
 * Defines the read side of one component's model: its identity, project settings and modules, plus
 * by-name lookups for each kind of model document, mostly as maps and once as a list of entity
 * event handlers. ComponentModelStoreImpl fills every lookup at construction, keying the maps by
 * qualified name.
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

public interface ComponentModelStore {
	
	String getComponentName();
	
	UUID getComponentId();
	
	ModelProjectSettings getSettings();

	List<ModelModule> getModules();

	/**
	 * In ComponentModelStoreImpl the name is a qualified name, and an unknown one gives null.
	 */
	ModelConstant getConstant(String name);

	Map<String, ModelEntity> getModelEntities();

	/**
	 * In ComponentModelStoreImpl this also holds associations derived from cross associations.
	 */
	Map<String, ModelAssociation> getModelerAssociations();

	Map<String, ModelJavaAction> getJavaActions();

	List<ModelEntityEvent> getActionListeners();

	Map<String, ModelImage> getImages();

	Map<String, ModelRegularExpression> getRegexs();

	/**
	 * Every key in this set is a name getConstant can resolve.
	 */
	Set<String> getConstantKeys();

	Map<String, ModelScheduledEvent> getScheduledEvents();

	Map<String, ModelMicroflowBase> getMicroflows();

	Map<String, ModelEnumeration> getEnumerations();

}
