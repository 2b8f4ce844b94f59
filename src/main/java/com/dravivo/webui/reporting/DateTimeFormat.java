package com.dravivo.webui.reporting;

/**
 * Formats for DateTime values.
 * When the DateTime column is set to one of these values, it will overwrite the date time format.
 */
public enum DateTimeFormat
{
	// use default specified format for this date time column
	DEFAULT,
	// return the full or abbreviated name of the month of this date time
	MONTH_NAME,
	// return the full or abbreviated name of the weekday of this date time 
	WEEKDAY_NAME
}
