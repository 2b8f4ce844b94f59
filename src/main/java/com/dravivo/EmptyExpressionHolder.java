/*
 * Keeps one instance in MODULE$, which the private constructor sets when the static initializer
 * runs; getExpression always returns null.
 */
package com.dravivo;

import com.dravivo.languages.mxexpressions.MxExpression;

public final  class EmptyExpressionHolder {

	static {
		new EmptyExpressionHolder();
	}
	
	public static EmptyExpressionHolder MODULE$;
	
	public MxExpression getExpression() {
		return null;
	}

	private EmptyExpressionHolder() {
		MODULE$ = this;
	}
}
