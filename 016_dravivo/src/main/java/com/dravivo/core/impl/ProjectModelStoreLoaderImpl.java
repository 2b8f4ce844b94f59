/*
 * Prepares the project model store at startup, using an injected configuration and log manager.
 * load first requires a base path and a runtime path. It then reads the model file, hands the
 * resulting project to the store and pushes the project's configuration parameters back into the
 * configuration before checkConfig runs. Outside development mode it also demands the
 * CHECKEVERYTHING security level and a configured value for every constant the model's component
 * store declares. Failures surface as an AdminException, with code 8 for a missing base path, 9
 * for a missing runtime path, 11 for the security level and 4 for missing constants.
 */
package com.dravivo.core.impl;

import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.model.projects.ModelProject;
import com.dravivo.model.projects.ModelSecurityLevel;
import com.dravivo.modelstorage.ModelClassRegistry;
import com.dravivo.modelstorage.ModelLoader;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.modelstorage.ProjectModelStoreImpl;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component
public class ProjectModelStoreLoaderImpl implements ProjectModelStoreLoader {

	/**
	 * Set through setConfiguration before use; load, initializeModelStore and
	 * getModelerFileLocation all read it, and the latter two also update it.
	 */
	private com.dravivo.core.conf.Configuration configuration;
	private ILogNode logger;

	@Reference
	public void setConfiguration(com.dravivo.core.conf.Configuration configuration) {
		this.configuration = configuration;
	}

	@Reference
	public void setLogManager(ILogManager logManager) {
		// All messages from this class go to the "Core" log node, including whatever the model
		// loader writes through the logger passed to it in readModel.
		this.logger = logManager.getLogNode("Core");
	}

	@Override
	public void load(ProjectModelStore projectModelStore, ModelClassRegistry modelClassRegistry, String platformVersion)
			throws AdminException {
		// The base path is the data directory under which the default model file location
		// model/model.mdp is resolved.
		File dataDirectory = configuration.getBasePath();

		if (dataDirectory == null) {
			throw new AdminException(
					"Cannot initialize, BasePath (project directory) has no value yet",
					8);
		}
		if (configuration.getRuntimePath() == null) {
			throw new AdminException(
					"Cannot initialize, RuntimePath has no value yet",
					9);
		}
		// The development flag is read before the model is loaded and its parameters are pushed
		// into the configuration, so the later production checks use the value held at this point.
		boolean inDevelopment = configuration.isInDevelopment();
		// The cast requires the store passed in to be a ProjectModelStoreImpl; any other
		// implementation fails here with a ClassCastException rather than an AdminException.
		initializeModelStore((ProjectModelStoreImpl) projectModelStore, dataDirectory, modelClassRegistry, platformVersion);
		configuration.checkConfig();
		if (!inDevelopment) {
			// Any level other than CHECKEVERYTHING stops startup when not in development mode.
			if (projectModelStore.getSecurity().getSecurityLevel() != ModelSecurityLevel.CHECKEVERYTHING) {
				throw new AdminException(
						"Security level should be set to CHECKEVERYTHING in order to run in acceptance or production environment",
						11);
			}
			checkMicroflowConstants(projectModelStore);
		}
	}

    private void initializeModelStore(ProjectModelStoreImpl modelStore, File dataDirectory, ModelClassRegistry modelClassRegistry, String platformVersion) throws AdminException {
        logger.debug("Reading model file...");
        try {
			ModelProject modelProject = readModel(modelClassRegistry, getModelerFileLocation(dataDirectory), platformVersion);
            modelStore.init(modelProject);
            // Parameters are taken from the project as the store now holds it, so init has to run
            // first.
            configuration.updateConfiguration(getConfigurationParams(modelStore.getProject()), false);
        } catch (Exception e) {
            // Any exception from locating, reading or initializing is wrapped under this message,
            // including an AdminException already raised by getModelerFileLocation.
            throw new AdminException("An error occurred while reading the Application Model", e);
        }
    }

    private String getModelerFileLocation(File dataDirectory) throws AdminException {
        try {
            // When no modeler file is configured, the default model/model.mdp under the data
            // directory is written into the configuration, so later calls see it as set.
            if (configuration.getModelerFile() == null) {
                Map<String, Object> params = new HashMap<>();
                params.put("ModelerFile", new File(dataDirectory, "model/model.mdp"));
                configuration.updateConfiguration(params, false);
            }
            return configuration.getModelerFile().getCanonicalPath();
        } catch (Exception e) {
            throw new AdminException("Error locating modeler .mdp file", e);
        }
    }

    private ModelProject readModel(ModelClassRegistry modelClassRegistry, String modelerFilePath, String platformVersion) {
        ModelProject modelProject = new ModelLoader(modelClassRegistry).loadModel(logger, modelerFilePath);
        // A version mismatch is only logged as critical; loading continues with the model as read.
        if (!modelProject.getRuntimeVersion().equals(platformVersion)) {
            logger.critical("The model was created with version '" + modelProject.getRuntimeVersion() +
                    "' and this does not match the version of this runtime (" + platformVersion + "). " +
                    "This can lead to unpredictable results. " +
                    "Use runtime version '" + modelProject.getRuntimeVersion() + "' to run this model.");
        }
        return modelProject;
    }

    private void checkMicroflowConstants(ProjectModelStore projectModelStore) throws AdminException {
        List<String> missingConstants = new ArrayList<>();
        // Every missing key is collected before failing, so one error lists all of them.
        for (String constantKey : projectModelStore.getComponentStore().getConstantKeys()) {
            if (!configuration.hasMicroflowConstantConfig(constantKey)) {
                missingConstants.add(constantKey);
            }
        }
        if (missingConstants.size() > 0) {
            StringBuilder errorMessage = new StringBuilder("Could not find microflow constant definition for [");
            // For missing keys Mod.A and Mod.B the message becomes "Could not find microflow
            // constant definition for [Mod.A, Mod.B]."
            errorMessage.append(StringUtils.join(missingConstants, ", "));
            errorMessage.append("].");

            JSONObject feedback = new JSONObject();
            try {
                feedback.put("constants", new JSONArray(missingConstants));
                // The AdminException is not a JSONException, so it leaves the try block unchanged,
                // carrying code 4 and the feedback object listing the keys.
                throw new AdminException(errorMessage.toString(), 4, feedback);
            } catch (JSONException e) {
                // Only when building the feedback fails is the exception raised without a code or
                // feedback, with the JSON error appended to the message.
                errorMessage.append(" Also, the Feedback JSONObject could not be created: ").append(e.getMessage());
                throw new AdminException(errorMessage.toString());
            }
        }
    }

}
