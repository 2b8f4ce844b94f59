/*
 * Immutable holder pairing a language code and translation key with its translated value.
 */
package com.dravivo.modelstorage.i18n;

public class I18NItem {
	
	public final String language;
	public final String key;
	public final String value;
	
	public I18NItem(String language, String key, String value) {
		this.key = key;
		this.language = language;
		this.value = value;
	}
	
}
