package com.dravivo;

import com.dravivo.core.component.LocalComponent;

/**
 * Holds the bus and its component for every builder.
 */
public abstract class SqlBuilderBase {
	protected DdlDialect bus;
	protected final LocalComponent component;

	public SqlBuilderBase(DdlDialect bus) {
		this.bus = bus;
		this.component = bus.getComponent();
	}
}
