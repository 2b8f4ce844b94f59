package com.dravivo.systemwideinterfaces.core;

import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

/**
 * A {@link UserException} is an exception which contains some information about the reason why this exception was thrown. The
 * {@link ExceptionCategory} tells which kind of problem occurred.
 */
public class UserException extends DravivoRuntimeException {

	/**
	 * The category of an exception thrown by the runtime
	 */
	public enum ExceptionCategory {
		/**
		 * __Security__ exceptions are thrown when something needs to be blocked because of security constraints
		 */
		Security,
		/**
		 * __Delete Prevention__ exceptions are thrown when an object may not be deleted
		 */
		DeletePrevention,
		/**
		 * __Data Validation__ exceptions are thrown when data doesn't pass validation checks
		 */
		DataValidation,
		/**
		 * __Custom__ exceptions are all exceptions that fall outside of the other categories
		 */
		Custom
	}

	private static final long serialVersionUID = -7454028507286214686L;
	private final ExceptionCategory category;
	/**
	 * Transient, so the validation details are lost on serialization and come back null.
	 */
	private transient DataValidationInfo dvInfo;

	/**
	 * Construct a new exception of the given category and given message
	 * 
	 * @param refCategory
	 * @param message
	 */
	public UserException(ExceptionCategory refCategory, String message) {
		super(message);
		category = refCategory;
	}

	/**
	 * Construct a new exception of the given category, wrapping the given exception
	 * 
	 * @param refCategory
	 * @param e
	 */
	public UserException(ExceptionCategory refCategory, Throwable e) {
		super(e);
		category = refCategory;
	}

	/**
	 * Construct a new exception of the given category, message and wrapping the given exception
	 * 
	 * @param refCategory
	 * @param message
	 * @param e
	 */
	public UserException(ExceptionCategory refCategory, String message, Throwable e) {
		super(message, e);
		category = refCategory;
	}

	/**
	 * Construct a new UserException reporting on data validation
	 * 
	 * @param dvInfo
	 */
	public UserException(DataValidationInfo dvInfo) {
		// A null dvInfo gives an empty message but still the DataValidation category.
		super(dvInfo != null ? dvInfo.toString() : "");
		this.dvInfo = dvInfo;
		category = ExceptionCategory.DataValidation;
	}
	
	/**
	 * Construct a new UserException reporting on data validation, wrapping the given exception
	 * 
	 * @param dvInfo
	 * @param e
	 */
	public UserException(DataValidationInfo dvInfo, Throwable e) {
		super(dvInfo != null ? dvInfo.toString() : "", e);
		this.dvInfo = dvInfo;
		category = ExceptionCategory.DataValidation;
	}

	/**
	 * Returns the category of this exception
	 * 
	 * @return
	 */
	public ExceptionCategory getCategory() {
		return category;
	}
	
	public DataValidationInfo getDataValidationFeedback() {
		return dvInfo;
	}

	/**
	 * Skips filling in the stack trace for user exceptions
	 */
	@Override
	public synchronized Throwable fillInStackTrace() {
		// No stack trace is recorded, which makes these exceptions cheap to create but leaves
		// getStackTrace empty for diagnosis.
		return this;
	}
	
	@Override
	public String toString() {
		// Both checks are needed: a DataValidation exception can have a null dvInfo, and then the
		// default form is used.
		if (this.getCategory() == ExceptionCategory.DataValidation && dvInfo != null) {
			return dvInfo.toString();
		}
		else {
			return super.toString();
		}
	}
}
