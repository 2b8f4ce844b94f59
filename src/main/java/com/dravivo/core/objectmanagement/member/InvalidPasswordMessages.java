/*
 * Supplies the texts for password policy violations, either through the runtime's
 * internationalization module or, when that module is absent at construction time, from built-in
 * English texts. The choice is made once in the constructor and stays fixed for the object's
 * lifetime.
 */
package com.dravivo.core.objectmanagement.member;

import com.google.common.collect.Maps;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.text.MessageFormat;
import java.util.Map;

class InvalidPasswordMessages {

	IContext 				context;
	boolean 				isInternationalizationInitialized;
	Map<String, String>	defaultTexts	= Maps.newHashMap();
	Map<String, String> 	i18nKeys;

	private final LocalComponent	component;

	InvalidPasswordMessages(LocalComponent component, IContext context) {
		this.component = component;
		i18nKeys = component.runtime().getModelProjectStore().getSystemTextKeyMapping();
		this.context = context;
		// When the module exists, the default map stays empty and every lookup goes through
		// i18nKeys.
		isInternationalizationInitialized = (component.runtime().getI18NModule() != null);

		if (!isInternationalizationInitialized) {
			defaultTexts.put("dravivo.platform.invalidPassword", "Password does not meet password policy criteria. Missing requirements:");
			defaultTexts.put("dravivo.platform.passwordTooShort", "Password is too short. It must be at least {1} characters.");
			defaultTexts.put("dravivo.platform.missingDigit", "Password does not contain a digit.");
			defaultTexts.put("dravivo.platform.missingSymbol", "Password does not contain one of the following symbols: {1}");
			defaultTexts.put("dravivo.platform.missingUppercase", "Password does not contain an uppercase character.");
			defaultTexts.put("dravivo.platform.missingLowercase", "Password does not contain a lowercase character.");
		}
	}

	String getInternationalizedString(String systemTextName, Object... params) {
		if (isInternationalizationInitialized) {
			String key = i18nKeys.get(systemTextName);
			// The system text name is first mapped to its translation key, and params are passed
			// on for the translation to fill in.
			return component.core().getInternationalizedString(context, key, params);
		} else {
			if (params.length == 0) {
				// Without params the text is returned as is, skipping MessageFormat, so its braces
				// are left unchanged; an unknown name returns null.
				return defaultTexts.get(systemTextName);
			} else {
				// MessageFormat placeholders are zero-based, so {1} takes the second param:
				// passwordTooShort with (x, 8) reads "...at least 8 characters."
				return MessageFormat.format(defaultTexts.get(systemTextName), params);
			}
		}
	}




}
