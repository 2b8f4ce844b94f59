/*
 * Checks that the text form of a value matches a configured regular expression, with null values
 * passing.
 */
package com.dravivo.core.objectmanagement.meta.datavalidation;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.regex.Pattern;

public class RegExValidation extends DataValidation
{
	private String regexExpression;

	public RegExValidation() {
		this.setType("RegEx");
	}

	public String getRegexExpression() {
		return regexExpression;
	}

	public void setRegexExpression(String regexExpression) {
		this.regexExpression = regexExpression;
	}

	@Override
	public boolean isValid(IContext context, IDravivoObject dravivoObject, Object value) {
		if (value == null) {
			return true;
		}
		// Pattern.matches requires the whole string to match, not just a part of it, and compiles
		// the expression again on every call.
		return matchesPattern(String.valueOf(value), this.getRegexExpression());
	}

	private boolean matchesPattern(String value, String regex) {
		return Pattern.matches(regex, value);
	}
}
