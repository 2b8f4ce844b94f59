/*
 * Defines a validation of type "Unique" whose isValid accepts every value.
 */
package com.dravivo.core.objectmanagement.meta.datavalidation;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

public class UniqueValidation extends DataValidation {

	public UniqueValidation() {
		super();
		setType("Unique");
	}
	
	@Override
	public boolean isValid(IContext context, IDravivoObject object, Object value) {
		return true;
	}

}
