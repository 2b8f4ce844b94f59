/*
 * Turns language codes such as "en_US" into Locale objects, caching each one, and uses them to
 * read strings from the "translations" resource bundle. The constructor resolves the project's
 * default language into the fallback locale and also installs it as the JVM-wide default. A
 * missing language or invalid code falls back to that locale, and a missing key yields an empty
 * string. The argument variants format the text with MessageFormat.
 */
package com.dravivo.modelstorage.i18n;

import com.google.common.collect.Maps;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.session.Language;
import com.dravivo.core.component.ICore;
import com.dravivo.logging.ILogNode;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ILanguage;
import com.dravivo.systemwideinterfaces.core.ISession;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18NProcessor {

	static private final String PROPERTIES_FILE_NAME = "translations";

	private final ILogNode logger;

	private final String defaultLanguageCode;

	/**
	 * Only codes with two or three parts are stored, so the map holds only successfully parsed
	 * locales.
	 */
	private final Map<String, Locale> localeCache = Maps.newHashMap();

	private Language defaultLanguage;
	private Locale defaultLocale;

	public I18NProcessor(ICore core, ProjectModelStore projectStore) {
		logger = core.getLogger("I18NProcessor");

		defaultLanguageCode = projectStore.defaultLanguage();
		setDefaultLocale(defaultLanguageCode);
	}

	/**
	 * When this runs, defaultLocale is still null, so a null or unparsable project code leaves it
	 * null and Locale.setDefault throws NullPointerException. ResourceBundle.getBundle also falls
	 * back through the JVM default locale.
	 */
	private void setDefaultLocale(String defaultLanguageCode) {
		defaultLocale = retrieveLocale(defaultLanguageCode);
		Locale.setDefault(defaultLocale);
	}

	public Locale retrieveLocale(IContext context) {
		ISession session = context.getSession();
		ILanguage userLanguage = session.getLanguage();
		// A session without a language gets the default locale, and the warning is skipped for
		// system sessions.
		if (userLanguage == null) {
			if (!session.isSystemSession()) {
				logger.warn("Could not determine language for session '" + session.getId() + "', using default locale");
			}
			return defaultLocale;
		}
		return retrieveLocale(userLanguage.getCode());
	}

	/**
	 * @param language code
	 * @return locale
	 */
	public synchronized Locale retrieveLocale(String language) {
		Locale locale = defaultLocale;
		if (language == null)
			return locale;

		if (localeCache.containsKey(language))
			return localeCache.get(language);
		else {
			// "en_US" becomes Locale("en", "US") and "ja_JP_JP" adds variant "JP". A one-part code
			// such as "en" is not cached, so every call logs the error again.
			String[] split = language.split("_");
			if (split.length == 2) {
				locale = new Locale(split[0], split[1]);
				localeCache.put(language, locale);
			} else if (split.length == 3) {
				locale = new Locale(split[0], split[1], split[2]);
				localeCache.put(language, locale);
			} else {
				logger.error("Could not determine locale: '" + language + "' is not a valid language, using default locale");
			}
		}

		return locale;
	}

	public String getInternationalizedString(IContext context, String key) {
		// A session without a language passes a null code, which resolves to the default
		// locale.
		final ILanguage language = context.getSession().getLanguage();
		final String languageCode = language != null ? language.getCode() : null;
		return getInternationalizedString(languageCode, key);
	}

	public String getInternationalizedString(IContext context, String key, Object... arguments) {
		final ILanguage language = context.getSession().getLanguage();
		final String languageCode = language != null ? language.getCode() : null;
		return getInternationalizedString(languageCode, key, arguments);
	}

	public String getInternationalizedString(String languageCode, String key) {
		Locale locale = retrieveLocale(languageCode);

		// If the bundle or key is missing, the exception is logged at debug level and the empty
		// string is returned.
		String translatedString = "";
		try {
			translatedString = ResourceBundle.getBundle(PROPERTIES_FILE_NAME, locale).getString(key);
		} catch (MissingResourceException e) {
			logger.debug(e.getMessage());
		}
		return translatedString;

	}

	public String getInternationalizedString(String languageCode, String key, Object... arguments) {
		// Prepares the text for MessageFormat, which treats a single quote as an escape. "It's
		// {0}" becomes "It''s {0}" and prints "It's 5". "{{" becomes a quoted brace, so it prints
		// a literal "{".
		String internationalizedString = getInternationalizedString(languageCode, key)
				.replaceAll("'", "''")
				.replaceAll("\\{\\{", "'{'");
		return MessageFormat.format(internationalizedString, arguments);
	}
	
	/**
	 * The default language is fetched on the first call and reused afterwards; if the lookup
	 * returns null, it is tried again on the next call.
	 */
	public synchronized Language getDefaultLanguage(LocalComponent component) {
		if (defaultLanguage == null) {
			defaultLanguage = component.sessionManager().getLanguage(defaultLanguageCode);
		}
		return defaultLanguage;
	}

}
