/*
 * Runtime exception for data that fails validation, carrying the list of failed validations for
 * callers to inspect.
 */
package com.dravivo.systemwideinterfaces.core;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation;

import java.util.ArrayList;
import java.util.List;

/**
 * Thrown when data does not pass its validations.
 */
public class DataValidationRuntimeException extends DravivoRuntimeException {

	/**
	 * The field is transient, so the list is dropped on serialization and reads as null after
	 * deserializing.
	 */
	private final transient List<IDataValidation> failedValidations;

	private static final long serialVersionUID = 4061758613914302338L;
	
	public DataValidationRuntimeException(String message) {
		super(message);
		// The message-only form gets an empty list, so getFailedValidations returns non-null here.
		this.failedValidations = new ArrayList<>();
	}

	public DataValidationRuntimeException(String message, List<IDataValidation> failedValidations) {
		super(message);
		// The given list is stored as is, not copied, and may be null.
		this.failedValidations = failedValidations;
	}
	
	/**
	 * Returns the validations that failed.
	 * @return
	 */
	public List<IDataValidation> getFailedValidations() {
		return this.failedValidations;
	}
}
