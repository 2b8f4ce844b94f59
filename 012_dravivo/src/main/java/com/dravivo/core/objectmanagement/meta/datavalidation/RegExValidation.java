/*
 * Holds a regular expression string, stored as given and not compiled here, for a validation typed
 * "RegEx", which maps to REGEX.
 */
package com.dravivo.core.objectmanagement.meta.datavalidation;

public class RegExValidation extends DataValidation {

	private String regexExpression;

	public RegExValidation() {
		setType("RegEx");
	}

	public String getRegexExpression() {
		return regexExpression;
	}

	public void setRegexExpression(String regularExpression) {
		this.regexExpression = regularExpression;
	}
}
