package com.dravivo.systemwideinterfaces.core.meta;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

/**
 * Describes one validation rule on a single primitive; the validation type tells which check
 * isValid performs for the given object and value.
 */
public interface IDataValidation {

	/**
	 * @return Returns the metaprimitive that is validated.
	 */
	public IMetaPrimitive getMetaPrimitive();

	/**
	 * @return Specifies validation type.
	 */
	public ValidationType getValidationType();

	/**
	 * @return Returns whether the provided object is valid.
	 */
	public boolean isValid(IContext context, IDravivoObject dravivoObject, Object object);

	//DOC Specifies ValidationType.
	public static enum ValidationType {
    	//DOC Specifies EqualsTo validation.
		EQUALS_TO,
		//DOC Specifies Length validation.
		LENGTH,
		//DOC Specifies Range validation.
		RANGE,
		//DOC Specifies Regex validation.
		REGEX,
		//DOC Specifies Required validation.
		REQUIRED,
		//DOC Specifies Unique validation.
		UNIQUE
	}
}
