package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.core.component.ICore;

import org.apache.commons.lang3.StringUtils;

/**
 * Splits a column path of a query. Paths through associations are split on "/"
 * ("o/Module.Assoc/Module.Entity/Name"). A path without "/" names an attribute, either alone
 * ("Name") or after an alias or an entity name ("o.Name", "Module.Entity.Name"); the last "."
 * separates the attribute. A path that names an entity of the model stays one element.
 */
public class ColumnPathLocationSplitter extends LocationSplitter {
	private final ICore core;

	public ColumnPathLocationSplitter(ICore core) {
		this.core = core;
	}

	@Override
	public String[] split(String name) {
		if (name == null) {
			return new String[0];
		}
		if (name.indexOf('/') >= 0) {
			return StringUtils.split(name, '/');
		}
		int dot = name.lastIndexOf('.');
		if (dot <= 0 || dot == name.length() - 1 || isEntityName(name)) {
			return new String[] { name };
		}
		return new String[] { name.substring(0, dot), name.substring(dot + 1) };
	}

	private boolean isEntityName(String name) {
		if (core == null) {
			return false;
		}
		try {
			return core.getMetaObject(name) != null;
		} catch (RuntimeException e) {
			return false;
		}
	}
}
