package com.dravivo.systemwideinterfaces.javaactions.parameters;

/**
 * One value filling a placeholder of a string template, tagged with its type.
 */
public interface ITemplateParameter {
	/**
	 * @return the value of this parameter 
	 */
	public Object getValue();
	
	/**
	 * @return the type of this parameter 
	 */
	public TemplateParameterType getParameterType();
}
