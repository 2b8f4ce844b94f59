package com.dravivo.modelstorage;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.model.projects.ModelProject;
import com.dravivo.model.security.ModelProjectSecurity;
import com.dravivo.model.security.ModelUserRole;
import com.dravivo.model.settings.ModelProjectSettings;
import com.dravivo.model.texts.ModelLanguage;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The project model store over a loaded project: indexes the user roles of the security document
 * by name and the languages of the settings document by code, once, at construction, and holds
 * one component model store for the whole project.
 */
public class ProjectModelStoreImpl implements ProjectModelStore {

	/**
	 * The system texts the runtime shows (validation and password policy messages). Their i18n key
	 * in the translations bundle is the system text key itself.
	 */
	private static final String[] SYSTEM_TEXT_KEYS = {
		"dravivo.platform.invalid_currency",
		"dravivo.platform.invalid_date",
		"dravivo.platform.invalid_float",
		"dravivo.platform.invalid_integer",
		"dravivo.platform.integer_above_max",
		"dravivo.platform.integer_below_min",
		"dravivo.platform.invalid_long",
		"dravivo.platform.long_above_max",
		"dravivo.platform.long_below_min",
		"dravivo.platform.invalidPassword",
		"dravivo.platform.passwordTooShort",
		"dravivo.platform.missingDigit",
		"dravivo.platform.missingSymbol",
		"dravivo.platform.missingUppercase",
		"dravivo.platform.missingLowercase"
	};

	private final ModelProject project;
	private final boolean inDevelopment;
	private final ModelProjectSecurity security;
	private final ModelProjectSettings projectSettings;
	private final Map<String, ModelUserRole> userRoles = Maps.newLinkedHashMap();
	private final Map<String, ModelLanguage> languages = Maps.newLinkedHashMap();
	private final List<ComponentModelStore> componentStores = Lists.newArrayList();
	private final Map<String, String> systemTextKeyMapping = Maps.newHashMap();

	public ProjectModelStoreImpl(ModelProject project, boolean inDevelopment) {
		this.project = project;
		this.inDevelopment = inDevelopment;
		this.security = project.getDocument(ModelProjectSecurity.class);
		this.projectSettings = project.getDocument(ModelProjectSettings.class);
		for (ModelUserRole userRole : security.getUserRoles()) {
			userRoles.put(userRole.getName(), userRole);
		}
		for (ModelLanguage language : projectSettings.getLanguages()) {
			languages.put(language.getCode(), language);
		}
		for (String key : SYSTEM_TEXT_KEYS) {
			systemTextKeyMapping.put(key, key);
		}
		componentStores.add(new ComponentModelStoreImpl(project));
	}

	@Override
	public ModelProject getProject() {
		return project;
	}

	@Override
	public List<ComponentModelStore> getComponentStores() {
		return Collections.unmodifiableList(componentStores);
	}

	@Override
	public ModelProjectSecurity getSecurity() {
		return security;
	}

	@Override
	public ModelProjectSettings getProjectSettings() {
		return projectSettings;
	}

	@Override
	@Deprecated
	public Map<String, ModelUserRole> getUserRoles() {
		return Collections.unmodifiableMap(userRoles);
	}

	@Override
	public Map<String, ModelLanguage> getLanguages() {
		return Collections.unmodifiableMap(languages);
	}

	@Override
	public String defaultLanguage() {
		return projectSettings.getDefaultLanguageCode();
	}

	/**
	 * The model's settings carry no date format patterns of their own, so the given default
	 * pattern is the pattern for every language and kind.
	 */
	@Override
	public String getCustomDateFormatPattern(String languageCode, MxDateFormat kind, String defaultPattern) {
		return defaultPattern;
	}

	@Override
	public Map<String, String> getSystemTextKeyMapping() {
		return Collections.unmodifiableMap(systemTextKeyMapping);
	}
}
