/*
 * No settings; its type "Unique" maps to UNIQUE and keeps the accept-all isValid.
 */
package com.dravivo.core.objectmanagement.meta.datavalidation;

public class UniqueValidation extends DataValidation {

	public UniqueValidation() {
		setType("Unique");
	}
}
