/*
 * Names the aggregate functions and maps their text forms to and from constants.
 */
package com.dravivo.languages.expressions;

import java.util.Locale;

public enum AggregateFunction {

	SUM, MAX, MIN, AVG, COUNT;

	public static AggregateFunction parse(String value)
	{
		// Locale.ENGLISH keeps case mapping locale-independent, so "min" becomes MIN. An unknown
		// name throws IllegalArgumentException.
		return AggregateFunction.valueOf(value.toUpperCase(Locale.ENGLISH));
	}
	
	public String toString()
	{
		String result = "";
		
		if (this == AVG)
			result = "AVG";
		else if (this == COUNT)
			result = "COUNT";
		else if (this == MAX)
			result = "MAX";
		else if (this == MIN)
			result = "MIN";
		else if (this == SUM)
			result = "SUM";
		
		return result;
	}
}
