/*
 * Sort order on one member, with a direction that can be parsed leniently from text.
 */
package com.dravivo.systemwideinterfaces.connectionbus.requests;

import java.util.Locale;

public interface ISortExpression {

	String getMemberName();
	SortDirection getDirection();
	void setMemberName(String memberName);
	void setDirection(SortDirection direction);
	
	public enum SortDirection {
		ASC, DESC;
		
		public static SortDirection parse(String value){
			// Case-insensitive prefix test, so "descending" gives DESC and anything else, such as
			// "down", gives ASC; a null value throws.
			return value.toUpperCase(Locale.ENGLISH).startsWith("DESC") ? DESC : ASC;
		}
	}
}
