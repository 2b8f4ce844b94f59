package com.dravivo.systemwideinterfaces.javaactions.parameters;

import java.util.List;
import java.util.function.BiFunction;

/**
 * A text with placeholders plus the ordered parameters whose values fill them.
 */
public interface IStringTemplate {
	
	/**
	 * @return an immutable list of template parameters. 
	 */
	public List<ITemplateParameter> getParameters();
	
	/**
	 * Redeclared here so that implementations state their own string form alongside the template
	 * methods.
	 */
	@Override
	public String toString();
	
	/**
	 * @return the string definition with all its placeholders.
	 */
	public String getTemplate();
	
	/**
	 * @param placeholderReplacer Given the string representation of a parameter value and the parameter index, return a replaced placeholder.
	 * @return a string definition with all its placeholders replaced.
	 */
	public String replacePlaceholders(BiFunction<String, Integer, String> placeholderReplacer);
}
