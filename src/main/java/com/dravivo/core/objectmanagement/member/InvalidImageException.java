package com.dravivo.core.objectmanagement.member;

import com.dravivo.systemwideinterfaces.core.UserException;

/**
 * The content stored as an image could not be read as an image: no image reader accepts it.
 */
public class InvalidImageException extends UserException {

	private static final long serialVersionUID = 1L;

	public InvalidImageException(String imageName) {
		super(ExceptionCategory.Custom, "Image type of '" + imageName + "' is not supported");
	}
}
