package com.dravivo.modelstorage;

import com.dravivo.model.projects.ModelProject;
import com.dravivo.model.security.ModelProjectSecurity;
import com.dravivo.model.security.ModelUserRole;
import com.dravivo.model.settings.ModelProjectSettings;
import com.dravivo.model.texts.ModelLanguage;

import java.util.List;
import java.util.Map;

/**
 * ModelStore for the whole project: the loaded application model, its project-wide documents
 * (security, settings, languages) and one ComponentModelStore per component.
 */
public interface ProjectModelStore {

	public abstract ModelProject getProject();

	public abstract List<ComponentModelStore> getComponentStores();

	public abstract ModelProjectSecurity getSecurity();

	public abstract ModelProjectSettings getProjectSettings();

	/**
	 * The user roles of the project by name.
	 */
	@Deprecated
	public abstract Map<String, ModelUserRole> getUserRoles();

	/**
	 * The languages of the project by language code.
	 */
	public abstract Map<String, ModelLanguage> getLanguages();

	/**
	 * The code of the default language of the project.
	 */
	public abstract String defaultLanguage();

	/**
	 * The date format pattern the project sets for the given language and kind of format, or the
	 * given default pattern when it sets none.
	 */
	public abstract String getCustomDateFormatPattern(String languageCode, MxDateFormat kind, String defaultPattern);

	/**
	 * The keys of the system texts (the messages of the runtime) mapped to their i18n keys.
	 */
	public abstract Map<String, String> getSystemTextKeyMapping();

}
