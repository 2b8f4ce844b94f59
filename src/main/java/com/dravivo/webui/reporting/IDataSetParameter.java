/*
 * A typed data set parameter: begin and end bounds, or a single value.
 */
package com.dravivo.webui.reporting;

public interface IDataSetParameter<T> {

	T getBegin();
	T getEnd();
	
	boolean mustApplyBegin();
	boolean mustApplyEnd();
	
	T getSingleValue();
	boolean hasSingleValue();
}
