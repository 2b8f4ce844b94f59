/*
 * Holds the BorderSide enum: the four sides plus ALL.
 */
package com.dravivo.modules.exportmanager.interfaces;

public interface Common
{
	public enum BorderSide
	{
		TOP, BOTTOM, LEFT, RIGHT, ALL
	}
}
