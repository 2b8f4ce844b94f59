/*
 * Static helpers that append indentation and line breaks to a StringBuilder when formatting
 * generated SQL. The newline is the platform line separator, one indent level is a single tab, and
 * each helper returns the same builder so calls can be chained.
 */
package com.dravivo;

import org.apache.commons.lang3.SystemUtils;

public class SqlWhitespace
{
	private static final char INDENT = '\t';
	private static final String NEWLINE = SystemUtils.LINE_SEPARATOR;
	private static final String NEWLINE_INDENT = NEWLINE + INDENT;
	
	public static StringBuilder appendIndent(StringBuilder builder) {
	    return builder.append(INDENT);
	}
	
	public static StringBuilder appendNewline(StringBuilder builder) { 
		return builder.append(NEWLINE);
	}
	
	public static StringBuilder appendNewlineAndTab(StringBuilder builder) {
	    return builder.append(NEWLINE_INDENT);
	}
	
	public static StringBuilder appendIndent(StringBuilder builder, int indentLevel) {
		// A level of zero or less appends nothing.
		for (int i = 0; i < indentLevel; i++) builder.append(INDENT);
		return builder;
	}
	
	public static StringBuilder appendNewlineAndIndent(StringBuilder builder, int indentLevel) {
		builder.append(NEWLINE);
		return appendIndent(builder, indentLevel);
	}
}
