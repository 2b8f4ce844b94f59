/*
 * Shared entry point for parsing expression strings and path queries. A static initializer creates
 * the single instance. Its constructor creates two AST builders, one for expressions and one for
 * paths, once. Each public method forwards to one of them, and path-query variable resolution goes
 * through the path builder as well.
 */
package com.dravivo.languages;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.languages.mxexpressions.MxExpression;
import com.dravivo.languages.mxexpressions.MxExpressionASTBuilder;
import com.dravivo.languages.mxpath.MxPathASTBuilder;
import com.dravivo.languages.mxpath.ast.MxPathQuery;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Map;

public final class LanguageParser$ {
	public static LanguageParser$ MODULE$;

	private final MxExpressionASTBuilder mxExpressionASTBuilder;

	private MxExpressionASTBuilder mxExpressionASTBuilder() {
		return this.mxExpressionASTBuilder;
	}

	private final MxPathASTBuilder mxPathASTBuilder;

	private MxPathASTBuilder mxPathASTBuilder() {
		return this.mxPathASTBuilder;
	}

	public MxExpression parseMxExpression(LocalComponent component, String inputString) {
		return mxExpressionASTBuilder().buildMxExpressionAST(component, inputString);
	}

	public MxPathQuery parseMxPathQuery(LocalComponent component, String inputString) {
		return mxPathASTBuilder().buildMxPathQueryAST(component, inputString);
	}

	public String resolveMxPathConstraintVariables(IContext context, Map<String,Object> variables, String inputString) {
		return mxPathASTBuilder().resolveVariables(context, variables, inputString);
	}

	private LanguageParser$() {
		MODULE$ = this;
		mxExpressionASTBuilder = new MxExpressionASTBuilder();
		mxPathASTBuilder = new MxPathASTBuilder();
	}
	
	/**
	 * Runs when the class is first loaded, so MODULE$ and both builders exist before any caller
	 * reaches the parse methods.
	 */
	static
	{
	 new LanguageParser$();
	} 
}
