/*
 * Builds the ProjectModelStore for a run, taking the model either from a ModelProject already in
 * memory or from a model file read from disk. Security settings from the model are written back
 * into the configuration. load first requires base and runtime paths, then builds the store, and
 * only afterwards calls checkConfig, so the check sees the values just written. Outside
 * development mode it also demands the CHECKEVERYTHING security level and a configured value for
 * every constant of every component store. Failures surface as AdminException, some carrying
 * numeric codes.
 */
package com.dravivo.core.impl;

import com.google.common.collect.Maps;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.model.projects.ModelProject;
import com.dravivo.model.projects.ModelSecurityLevel;
import com.dravivo.model.security.ModelProjectSecurity;
import com.dravivo.model.settings.ModelProjectSettings;
import com.dravivo.modelstorage.ComponentModelStore;
import com.dravivo.modelstorage.ModelClassRegistry;
import com.dravivo.modelstorage.ModelLoader;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.modelstorage.ProjectModelStoreImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectModelStoreLoader {

	private final com.dravivo.core.conf.Configuration configuration;
	private final ModelClassRegistry modelClassRegistry;
	private final ILogNode logger;
	private final String runtimeVersion;
	
	public ProjectModelStoreLoader(com.dravivo.core.conf.Configuration configuration, ModelClassRegistry modelClassRegistry, ILogNode logger, String runtimeVersion) {
		super();
		this.configuration = configuration;
		this.modelClassRegistry = modelClassRegistry;
		this.logger = logger;
		this.runtimeVersion = runtimeVersion;
	}

	/**
	 * Codes 8 and 9 signal a missing base or runtime path, and 11 signals a security level below
	 * CHECKEVERYTHING outside development.
	 */
	public ProjectModelStore load(ModelProject project)  throws AdminException {
		File basePath = configuration.getBasePath();
		if (basePath == null) {
			throw new AdminException("Cannot initialize, BasePath (project directory) has no value yet", 8);
		} else if(configuration.getRuntimePath() == null) {
			throw new AdminException("Cannot initialize, RuntimePath has no value yet", 9);
		}
		boolean inDevelopment = configuration.isInDevelopment();
		ProjectModelStore projectModelStore = initializeModelStore(project, basePath);
		configuration.checkConfig();
		if (inDevelopment == false) {
			if(projectModelStore.getSecurity().getSecurityLevel() != ModelSecurityLevel.CHECKEVERYTHING) {
				throw new AdminException("Security level should be set to CHECKEVERYTHING in order to run in acceptance or production environment", 11);
			}
			checkMicroflowConstants(projectModelStore);
		}
		return projectModelStore;
	}

	/**
	 * Any exception from reading the model or updating the configuration is wrapped in an
	 * AdminException with the cause attached, so callers handle one type.
	 */
	private ProjectModelStore initializeModelStore(ModelProject project, File basePath) throws AdminException {
		ProjectModelStore projectModelStore = null;
		logger.debug("Reading model file...");
		try {
			if (project == null) {
				// Without a given project, the model is read from the file named in the
				// configuration, which defaults as set in getModelerFileLocation.
				projectModelStore = readModel(modelClassRegistry, getModelerFileLocation(basePath));
			} else {
				projectModelStore = readModel(project);
			}
			
			configuration.updateConfiguration(getConfigurationParams(projectModelStore.getProject()), false);
		}
		catch (Exception e) {
			throw new AdminException("An error occurred while reading the Application Model", e);
		}
		return projectModelStore;
	}
	
	private String getModelerFileLocation(File basePath) throws AdminException {
		try {
			// When no model file is configured, model/model.mdp under the base path is stored in
			// the configuration so later lookups return the same file. The canonical path resolves
			// relative segments such as "..".
			if (configuration.getModelerFile() == null) {
				Map<String, Object> map = new HashMap<String, Object>();
				File model = new File(basePath, "model/model.mdp");
				map.put("ModelerFile", model);
				configuration.updateConfiguration(map, false);
			}
			return configuration.getModelerFile().getCanonicalPath();
		}
		catch (Exception e) {
			throw new AdminException("Error locating modeler .mdp file", e);
		}
	}

	private ProjectModelStore readModel(ModelClassRegistry classRegistry, String modelerFileLocation) {
		
		ModelLoader loader = new ModelLoader(classRegistry);
		ModelProject project = loader.loadModel(logger, modelerFileLocation);
		
		// A version mismatch is only logged as critical; loading goes on with the model as read.
		if(!project.getRuntimeVersion().equals(runtimeVersion))  {
			logger.critical("The model was created with version '" + project.getRuntimeVersion() + "' and this does not match the version of this " +
					"runtime (" + runtimeVersion + "). This can lead to unpredictable results. Use runtime version '" + project.getRuntimeVersion() + "' to run this model.");
		}
		
		return readModel(project);

	}
	
	
	private ProjectModelStore readModel(ModelProject project) {
		// The store is created with the development flag as it stands at this call.
		return new ProjectModelStoreImpl(project, configuration.isInDevelopment());
	}

	private Map<String, Object> getConfigurationParams(ModelProject model) {
		Map<String, Object> updateParams = Maps.newHashMap();
		ModelProjectSecurity security = model.getDocument(ModelProjectSecurity.class);
		// Under any level other than CHECKNOTHING, the guest role and guest-access flag come
		// straight from the model's security document.
		updateParams.put("AdminUserName", security.getAdminUserName());
		//The admin user role is the default on models without security, the guest user must also have that role
		updateParams.put("GuestUserRoleName", security.getSecurityLevel() == ModelSecurityLevel.CHECKNOTHING ? 
				security.getAdminUserRole() : security.getGuestUserRole());
		updateParams.put("AdminUserRoleName", security.getAdminUserRole());
		//Guest is always enabled if security is not enabled
		updateParams.put("EnableGuestLogin",  security.getSecurityLevel() == ModelSecurityLevel.CHECKNOTHING ?
				true : security.getEnableGuestAccess());
		//Set hash algorithm from model
		updateParams.put("HashAlgorithm", model.getDocument(ModelProjectSettings.class).getRuntimeHashAlgorithm());

		return updateParams;
	}
	
	/**
	 * Stops at the first component store with missing constants and throws code 4 with a JSON
	 * feedback object whose "constants" array lists them. For example, keys A and B give the
	 * message "Could not find microflow constant definition for [A, B].". If building the JSON
	 * fails, an AdminException without a code is thrown, with the JSON error text appended.
	 */
	private void checkMicroflowConstants(ProjectModelStore modelStore) throws AdminException {
		for (ComponentModelStore componentModelStore : modelStore.getComponentStores()) {
			List<String> missingConstantKeys = new ArrayList<String>();
			for (String constantName : componentModelStore.getConstantKeys()) {
				if (!this.configuration.hasMicroflowConstantConfig(constantName)) {
					missingConstantKeys.add(constantName);
				}
			}
			if (missingConstantKeys.size() > 0) {
				StringBuilder errorMsg = new StringBuilder("Could not find microflow constant definition for [");
				errorMsg.append(StringUtils.join(missingConstantKeys, ", ")).append("].");
				JSONObject feedback = new JSONObject();
				try {
					feedback.put("constants", new JSONArray(missingConstantKeys));
					throw new AdminException(errorMsg.toString(), 4, feedback);
				} catch (JSONException e) {
					errorMsg.append(" Also, the Feedback JSONObject could not be created: ").append(e.getMessage());
					throw new AdminException(errorMsg.toString());
				}
			}
		}
	}
}
