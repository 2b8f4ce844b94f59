package com.dravivo.connectionbus.retrieve.query.oql;

import org.apache.commons.lang3.StringUtils;

/**
 * Splits the name of a location into its path elements. The default form splits on "/" and on
 * ".", which turns a rendered column "alias.column" into its alias and its column.
 */
public class LocationSplitter {

	public String[] split(String name) {
		if (name == null) {
			return new String[0];
		}
		return StringUtils.split(name, "/.");
	}
}
