package com.dravivo.connectionbus.retrieve.query.oql;

import org.apache.commons.lang3.StringUtils;

/**
 * Splits a path on "/" only, so qualified entity and association names ("Module.Entity") stay
 * whole elements.
 */
public class SlashLocationSplitter extends LocationSplitter {

	@Override
	public String[] split(String name) {
		if (name == null) {
			return new String[0];
		}
		return StringUtils.split(name, '/');
	}
}
