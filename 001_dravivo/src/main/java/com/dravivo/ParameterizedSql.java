package com.dravivo;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL text built up by the renderers together with the values of its "?" placeholders, in the
 * order in which the placeholders stand in the text.
 */
public class ParameterizedSql {
	private final StringBuilder text = new StringBuilder();
	private final List<Object> parameters = new ArrayList<Object>();

	public ParameterizedSql append(String s) {
		text.append(s);
		return this;
	}

	public ParameterizedSql append(char c) {
		text.append(c);
		return this;
	}

	public ParameterizedSql append(Object o) {
		text.append(o);
		return this;
	}

	/**
	 * Inserts the text of another statement at the given offset; its parameters are placed among
	 * this statement's parameters according to the number of placeholders before the offset.
	 */
	public ParameterizedSql insert(int offset, ParameterizedSql other) {
		int index = countPlaceholders(offset);
		text.insert(offset, other.text);
		parameters.addAll(index, other.parameters);
		return this;
	}

	public ParameterizedSql delete(int start, int end) {
		text.delete(start, end);
		return this;
	}

	public int length() {
		return text.length();
	}

	public void addParameter(Object parameter) {
		parameters.add(parameter);
	}

	public List<Object> getParameters() {
		return parameters;
	}

	private int countPlaceholders(int offset) {
		int count = 0;
		for (int i = 0; i < offset && i < text.length(); i++) {
			if (text.charAt(i) == '?') {
				count++;
			}
		}
		return Math.min(count, parameters.size());
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
