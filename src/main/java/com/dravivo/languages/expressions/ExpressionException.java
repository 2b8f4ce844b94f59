/*
 * Runtime exception for expression errors that can carry the line and position where the failing
 * expression starts.
 */
package com.dravivo.languages.expressions;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

public class ExpressionException extends DravivoRuntimeException
{
	private static final long serialVersionUID = 2705179931688309736L;
	/**
	 * Left at 0 by the message-only constructor.
	 */
	private int startLine;
	private int startPosition;

	public ExpressionException(String message) {
		super(message);
	}

	public ExpressionException(int startLine, int startPosition, String message) {
		super(message);
		this.startLine = startLine;
		this.startPosition = startPosition;
	}

	public ExpressionException(int startLine, int startPosition, Throwable cause) {
		super(cause);
		this.startLine = startLine;
		this.startPosition = startPosition;
	}

	public ExpressionException(int startLine, int startPosition, String message, Throwable cause) {
		super(message, cause);
		this.startLine = startLine;
		this.startPosition = startPosition;
	}

	public int getStartLine() {
		return startLine;
	}

	public int getStartPosition() {
		return startPosition;
	}

}
