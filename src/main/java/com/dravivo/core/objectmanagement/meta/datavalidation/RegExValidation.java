/*
 * Checks that the text form of a value, from String.valueOf, fully matches the configured regular
 * expression.
 */
package com.dravivo.core.objectmanagement.meta.datavalidation;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.regex.Pattern;

public class RegExValidation extends DataValidation {
    private String regexExpression;
    public RegExValidation() {
        setType("RegEx");
    }

    public RegExValidation(String i18nMessage, String regexExpression) {
        this();
        setI18NMessageKey(i18nMessage);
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
        if (value == null) {
            // Null fails before conversion, so it is never tested as the text "null".
            return false;
        }

        String stringValue = String.valueOf(value);
        String regex = getRegexExpression();

        return matchesPattern(stringValue, regex);
    }

    private boolean matchesPattern(String value, String regex) {
        // Pattern.matches compiles the pattern on every call and requires the whole input to
        // match: "[0-9]+" accepts "123" but rejects "12a".
        return Pattern.matches(regex, value);
    }

}
