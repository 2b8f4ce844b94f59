/*
 * Carries no settings of its own; its type "Required" maps to REQUIRED.
 */
package com.dravivo.core.objectmanagement.meta.datavalidation;

public class RequiredValidation extends DataValidation {

	public RequiredValidation() {
		setType("Required");
	}
}
