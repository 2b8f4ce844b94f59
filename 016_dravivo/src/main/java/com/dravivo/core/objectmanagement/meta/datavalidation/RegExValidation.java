/*
 * Checks that a value's string form matches a configured regular expression; null values pass.
 */
package com.dravivo.core.objectmanagement.meta.datavalidation;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.regex.Pattern;

public class RegExValidation extends DataValidation {

	private String regexExpression;
	
	public RegExValidation() {
		super();
		setType("RegEx");
	}
	
	public RegExValidation(String i18nMessageKey, String regexExpression) {
		this();
		
		setI18NMessageKey(i18nMessageKey);
		this.regexExpression = regexExpression;
	}
	
	public String getRegexExpression() {
		return regexExpression;
	}

	public void setRegexExpression(String regexExpression) {
		this.regexExpression = regexExpression;
	}

	@Override
	public boolean isValid(IContext context, IDravivoObject object, Object value) {
		if (value == null)
			return true;
		
		return matchesPattern(String.valueOf(value), getRegexExpression());
	}

	/**
	 * Pattern.matches compiles the expression on every call and requires the whole string to
	 * match, so "ab" fails against "a". Invalid syntax throws PatternSyntaxException.
	 */
	private boolean matchesPattern(String value, String regex) {
		return Pattern.matches(regex, value);
	}
}
