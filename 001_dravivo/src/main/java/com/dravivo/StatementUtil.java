package com.dravivo;

/**
 * Small helpers for writing SQL text.
 */
public final class StatementUtil {

	private StatementUtil() {
	}

	public static void appendSpace(StringBuilder b) {
		b.append(' ');
	}
}
