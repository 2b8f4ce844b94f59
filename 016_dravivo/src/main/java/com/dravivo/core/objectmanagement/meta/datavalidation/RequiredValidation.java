/*
 * Rejects null values and values whose text is empty or only whitespace.
 */
package com.dravivo.core.objectmanagement.meta.datavalidation;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

public class RequiredValidation extends DataValidation {

	public RequiredValidation() {
		super();
		setType("Required");
	}
	
	public RequiredValidation(String i18nMessageKey) {
		this();
		setI18NMessageKey(i18nMessageKey);
	}
	
	@Override
	public boolean isValid(IContext context, IDravivoObject object, Object value) {
		// trim removes surrounding whitespace, so "  " fails while "0" passes.
		return value != null && !value.toString().trim().isEmpty();
	}
}
