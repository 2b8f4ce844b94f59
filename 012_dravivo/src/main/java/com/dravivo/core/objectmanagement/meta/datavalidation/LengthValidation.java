/*
 * Length validation whose int maxLength stays 0 until setMaxLength is called; its type "Length"
 * upper-cases to LENGTH.
 */
package com.dravivo.core.objectmanagement.meta.datavalidation;

public class LengthValidation extends DataValidation {

	private int maxLength;

	public LengthValidation() {
		setType("Length");
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
}
