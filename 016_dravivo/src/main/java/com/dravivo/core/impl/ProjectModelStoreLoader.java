/*
 * Builds the ProjectModelStore the runtime works from, and refuses to start when the environment
 * is not ready. load first requires the configured base and runtime paths. initializeModelStore
 * then either reads the model file from disk or wraps a project handed in, and copies security and
 * hashing settings from the model into the shared Configuration before checkConfig runs. Outside
 * development, load also demands the strictest security level and a configured value for every
 * constant each component declares. Failures are reported as AdminException with numeric codes.
 */
package com.dravivo.core.impl;

import com.google.common.collect.Maps;
import com.dravivo.core.conf.Configuration;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.model.projects.ModelProject;
import com.dravivo.model.security.ModelProjectSecurity;
import com.dravivo.model.projects.ModelSecurityLevel;
import com.dravivo.model.settings.ModelProjectSettings;
import com.dravivo.modelstorage.ComponentModelStore;
import com.dravivo.modelstorage.ModelClassRegistry;
import com.dravivo.modelstorage.ModelLoader;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.modelstorage.ProjectModelStoreImpl;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ProjectModelStoreLoader {

	private final Configuration configuration;
	private final ModelClassRegistry modelClassRegistry;
	private final ILogNode logger;
	/**
	 * The model's own runtime version is compared with this in readModel, and a mismatch is only
	 * logged.
	 */
	private final String runtimeVersion;

	public ProjectModelStoreLoader(Configuration configuration, ModelClassRegistry modelClassRegistry, ILogNode logger,
			String runtimeVersion) {
		this.configuration = configuration;
		this.modelClassRegistry = modelClassRegistry;
		this.logger = logger;
		this.runtimeVersion = runtimeVersion;
	}

	public ProjectModelStore load(ModelProject project) throws AdminException {
		final File projectRoot = this.configuration.getBasePath();

		// Codes 8 and 9 tell callers which path is missing; the base path is checked first, so
		// with both unset only code 8 is reported.
		if (projectRoot == null) {
			throw new AdminException("Cannot initialize, BasePath (project directory) has no value yet", 8);
		} else if (configuration.getRuntimePath() == null) {
			throw new AdminException("Cannot initialize, RuntimePath has no value yet", 9);
		}

		boolean inDevelopment = configuration.isInDevelopment();

		ProjectModelStore result = initializeModelStore(project, projectRoot);
		final Configuration config = configuration;
		// Runs after initializeModelStore, so the values taken from the model are already in the
		// configuration when it is checked.
		config.checkConfig();

		// Additional acceptance|production environment checks
		if (!inDevelopment) {
			// Any level other than CHECKEVERYTHING, CHECKNOTHING included, stops startup with code
			// 11 when not in development.
			if (result.getSecurity().getSecurityLevel() != ModelSecurityLevel.CHECKEVERYTHING) {
				throw new AdminException(
						"Security level should be set to CHECKEVERYTHING in order to run in acceptance or production environment",
						11);
			}
			checkMicroflowConstants(result);
		}

		return result;
	}

	private ProjectModelStore initializeModelStore(ModelProject project, File projectRoot) throws AdminException {
		ProjectModelStore result = null;
		logger.debug("Reading model file...");
		try {
			// A null project means the model is read from the .mdp file, whose location may be
			// defaulted on the way; a given project is wrapped as it is, with no version check.
			if (project == null) {
				result = readModel(this.modelClassRegistry, getModelerFileLocation(projectRoot));
			} else {
				result = readModel(project);
			}
			configuration.updateConfiguration(getConfigurationParams(result.getProject()), false);
		} catch (Exception e) {
			throw new AdminException("An error occurred while reading the Application Model", e);
		}
		return result;
	}

	private String getModelerFileLocation(File projectRoot) throws AdminException {
		try {
			// When no modeler file is configured, it defaults to model/model.mdp under the project
			// root and is stored back so later reads see it; for example, base path /app gives
			// /app/model/model.mdp.
			if (configuration.getModelerFile() == null) {
				Map<String, Object> configMap = new HashMap<String, Object>();
				File modelerFile = new File(projectRoot, "model/model.mdp");
				configMap.put("ModelerFile", modelerFile);
				configuration.updateConfiguration(configMap, false);
			}

			// getCanonicalPath resolves relative parts and can throw IOException, which is
			// reported as a location error.
			String modelerFileLocation = configuration.getModelerFile().getCanonicalPath();

			return modelerFileLocation;
		} catch (Exception e) {
			throw new AdminException("Error locating modeler .mdp file", e);
		}
	}

	private ProjectModelStore readModel(ModelClassRegistry modelClassRegistry, String modelLocation) {
		ModelLoader modelLoader = new ModelLoader(modelClassRegistry);
		ModelProject model = modelLoader.loadModel(logger, modelLocation);

		// A version mismatch is logged as critical, but loading still continues with the model as
		// read.
		if (!model.getRuntimeVersion().equals(runtimeVersion)) {
			logger.critical("The model was created with version '" + model.getRuntimeVersion()
					+ "' and this does not match the version of this runtime (" + runtimeVersion
					+ "). This can lead to unpredictable results. Use runtime version '" + model.getRuntimeVersion()
					+ "' to run this model.");
		}
		return readModel(model);
	}

	private ProjectModelStore readModel(ModelProject project) {
		// The store receives the development flag at creation, read from the configuration at this
		// moment.
		ProjectModelStore result = new ProjectModelStoreImpl(project, configuration.isInDevelopment());
		return result;
	}

	/**
	 * Parses runtime configuration from application model.
	 * 
	 * @param model the application model
	 * @return map with runtime configuration.
	 */
	private Map<String, Object> getConfigurationParams(ModelProject model) {
		Map<String, Object> ret = Maps.newHashMap();
		ModelProjectSecurity security = model.getDocument(ModelProjectSecurity.class);

		ret.put("AdminUserName", security.getAdminUserName());
		// With CHECKNOTHING, guest sessions get the admin role and guest login is forced on;
		// otherwise the model's guest role and guest-access setting are used.
		ret.put("GuestUserRoleName", security.getSecurityLevel() == ModelSecurityLevel.CHECKNOTHING
				? security.getAdminUserRoleName() : security.getGuestUserRoleName());
		ret.put("AdminUserRoleName", security.getAdminUserRoleName());
		ret.put("EnableGuestLogin",
				security.getSecurityLevel() == ModelSecurityLevel.CHECKNOTHING ? true : security.getEnableGuestAccess());

		ModelProjectSettings settings = model.getDocument(ModelProjectSettings.class);
		ret.put("HashAlgorithm", settings.getModelSettings().getRuntimeHashAlgorithm());

		return ret;
	}

	/**
	 * Stops at the first component with unconfigured constants and reports only that component's
	 * keys. For keys A, B, C where only B is configured, the message reads "Could not find
	 * microflow constant definition for [A, C]." with code 4, and the feedback holds constants
	 * ["A","C"].
	 */
	private void checkMicroflowConstants(ProjectModelStore projectModelStore) throws AdminException {
		List<ComponentModelStore> componentStores = projectModelStore.getComponentStores();
		for (ComponentModelStore componentModel : componentStores) {
			List<String> missingConstants = new ArrayList<>();
			Collection<String> constantKeys = componentModel.getConstantKeys();
			for (String constantKey : constantKeys) {
				if (!configuration.hasMicroflowConstantConfig(constantKey)) {
					missingConstants.add(constantKey);
				}
			}
			if (missingConstants.size() > 0) {
				StringBuilder errorMessage = new StringBuilder();
				errorMessage.append("Could not find microflow constant definition for [");
				errorMessage.append(StringUtils.join(missingConstants, ", "));
				errorMessage.append("].");
				JSONObject feedback = new JSONObject();
				try {
					JSONArray missingConstantsJSONArray = new JSONArray(missingConstants);
					feedback.put("constants", missingConstantsJSONArray);
					throw new AdminException(errorMessage.toString(), 4, feedback);
				} catch (JSONException e) {
					errorMessage.append(" Also, the Feedback JSONObject could not be created: ");
					errorMessage.append(e.getMessage());
					throw new AdminException(errorMessage.toString());
				}
			}
		}
	}
}
